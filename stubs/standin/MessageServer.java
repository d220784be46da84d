// Stand-in for the in-app message API: GET <base>/{clientKey}/{packageName}/android/{versionCode}
// returns the first message of data/messages.json whose client key and package match and whose
// version range holds the version code; 404 when none does.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.List;

class MessageServer implements StandInServers.Handler {

    static final String BASE_PATH = "/oms/1.0/";

    static class Entry {
        String client_key;
        String package_name;
        int min_version;
        int max_version;
        JsonObject message;
    }

    static class Entries {
        List<Entry> messages;
    }

    private final File dataDir;

    MessageServer(File dataDir) {
        this.dataDir = dataDir;
    }

    @Override
    public StandInServers.Reply handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.startsWith(BASE_PATH) ? path.substring(BASE_PATH.length()).split("/") : new String[0];
        if (!"GET".equals(exchange.getRequestMethod()) || parts.length != 4 || !"android".equals(parts[2])) {
            return StandInServers.Reply.error(404, "not_found", path);
        }
        int version;
        try {
            version = Integer.parseInt(parts[3]);
        } catch (NumberFormatException e) {
            return StandInServers.Reply.error(400, "invalid_request", "version code must be a number");
        }
        for (Entry entry : StandInServers.readData(dataDir, "messages.json", Entries.class).messages) {
            if (entry.client_key.equals(parts[0]) && entry.package_name.equals(parts[1])
                    && version >= entry.min_version && version <= entry.max_version) {
                return StandInServers.Reply.json(entry.message);
            }
        }
        return StandInServers.Reply.error(404, "no_message", "no message for " + parts[0] + "/" + parts[1] + "/" + version);
    }
}
