/*
 * Answers one query sent over a socket. It reads a query string and then an account vector, runs a
 * local query that keeps hidden resources, with at most 200 hits and the default weights, writes
 * the ResourceInfo vector back and closes the socket.
 */
package nlk.indexer;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Vector;

import nlk.util.GeneralUtils;

// answers one direct query: reads the query and the accounts, writes the hits, closes
public class ThreadedQuery extends Thread
{
  private Socket _socket;

  public ThreadedQuery(Socket socket, int number)
  {
    super("ThreadedQuery-" + number);
    _socket = socket;
  }

  public void run()
  {
    try
    {
      ObjectInputStream in = new ObjectInputStream(_socket.getInputStream());
      String query = (String) in.readObject();
      // The client must send exactly these two objects, in this order, before it reads the reply.
      Vector accounts = (Vector) in.readObject();
      ObjectOutputStream out = new ObjectOutputStream(_socket.getOutputStream());
      out.writeObject(CMQuery.submitLocal(query, null, 200, accounts, null, false));
      out.flush();
      _socket.close();
    }
    catch (Exception e)
    {
      // Any failure is only logged; the client gets no reply.
      GeneralUtils.log("query failed: " + e, "ICS::ThreadedQuery::run:");
    }
  }
}
