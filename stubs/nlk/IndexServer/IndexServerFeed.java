// Stand-in for the host's feed to the index server (another program): copies a changed index
// to <working dir>/isf/<host>/<indexId> every timeout.
package nlk.IndexServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import nlk.resio.PrivServer;

public class IndexServerFeed {

    private String _indexFile;
    private String _indexId;
    private ISClient _isClient;
    private boolean _changed = false;
    private Date _lastUpdate;
    private Timer _timer = new Timer(true);

    public IndexServerFeed(String infraId, String indexFile, String indexId, ISClient isClient, int timeoutMs) {
        _indexFile = indexFile;
        _indexId = indexId;
        _isClient = isClient;
        _timer.schedule(new TimerTask() {
            public void run() {
                send();
            }
        }, timeoutMs, timeoutMs);
    }

    private synchronized void send() {
        if (!_changed || !new File(_indexFile).exists()) {
            return;
        }
        File dst = new File(PrivServer.getWorkingDirectory(), "isf" + File.separator + _isClient._isHost + File.separator + _indexId);
        try {
            dst.getParentFile().mkdirs();
            Files.copy(new File(_indexFile).toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            _changed = false;
            _lastUpdate = new Date();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public ISClient getISClient() {
        return _isClient;
    }

    public void setISClient(ISClient isClient) {
        _isClient = isClient;
    }

    public synchronized void setIndexChanged(boolean changed) {
        _changed = changed;
    }

    public void stopISF() {
        _timer.cancel();
    }

    public Date getLastUpdateTime() {
        return _lastUpdate;
    }
}
