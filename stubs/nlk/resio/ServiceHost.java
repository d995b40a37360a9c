// Stand-in for the host server's start: loads the services, the resources folder, then serves clients.
package nlk.resio;

import edu.uwf.io.CommHelper;
import edu.uwf.server.Service;

import java.io.DataInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;

public class ServiceHost {

    private static boolean _started = false;

    public static void main(String[] args) throws Exception {
        start();
        PrivServer ps = PrivServer.getPrivServer();
        int port = Integer.parseInt(ps.getSetting("port"));
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(ps.getSetting("server.host")));
        System.out.println("ServiceHost: listening on port " + port);
        while (true) {
            final Socket socket = server.accept();
            new Thread() {
                public void run() {
                    serve(socket);
                }
            }.start();
        }
    }

    // everything the host does before it listens; once per JVM
    public static synchronized void start() throws Exception {
        if (_started) {
            return;
        }
        _started = true;
        PrivServer ps = PrivServer.getPrivServer();
        String[] names = ps.getSetting("services").split("\\s*,\\s*");
        for (int i = 0; i < names.length; i++) {
            try {
                Service service = (Service) Class.forName(names[i]).newInstance();
                ps.addService(service);
                System.out.println("ServiceHost: " + names[i] + " initService: " + service.initService());
            } catch (ClassNotFoundException e) {
                System.out.println("ServiceHost: " + names[i] + " is not built, skipped");
            }
        }
        CmapImageService.setServiceURL(ps.getSetting("imageservice.url"));
        CmapImageService.setLargeCmapServiceURL(ps.getSetting("imageservice.large.url"));
        String resources = ps.getSetting("resources");
        if (resources != null && new File(resources).isDirectory()) {
            ObjectId projectId = new ObjectId();
            ps.saveResource(null, new ResourceInfo(projectId, new File(resources).getName(), "x-nlk-project/folder", null), null);
            File[] files = new File(resources).listFiles();
            for (int i = 0; i < files.length; i++) {
                String mime = files[i].getName().endsWith(".cmap") ? PrivServer.CMAP_MIMETYPE : "text/plain";
                ps.saveResource(projectId, new ResourceInfo(new ObjectId(), files[i].getName(), mime, projectId),
                        Files.readAllBytes(files[i].toPath()));
            }
        }
        ps.reindexingComplete();
    }

    // a client names a service; "request" is followed by a ServiceRequest whose reply is written back
    private static void serve(Socket socket) {
        try {
            String name = new DataInputStream(socket.getInputStream()).readUTF();
            if (name.equals("request")) {
                ServiceRequest request = (ServiceRequest) new ObjectInputStream(socket.getInputStream()).readObject();
                Service service = PrivServer.getPrivServer().getService(request.getServiceName());
                ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
                out.writeObject(service == null ? null : service.requestToService(request, false));
                out.flush();
                socket.close();
            } else {
                PrivServer.getPrivServer().getService(name).handleRequest(new CommHelper(socket), false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
