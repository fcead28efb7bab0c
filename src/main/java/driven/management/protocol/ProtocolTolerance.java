/*
 * Pairs a plugin action and a server action with a list of version patterns; matches tells whether
 * a plugin version fits any of them, using FilenameUtils.wildcardMatch, where * stands for any run
 * of characters and ? for one.
 */
package driven.management.protocol;

import java.util.List;

import org.apache.commons.io.FilenameUtils;

/** Plugin and server actions for the plugin versions that match a wildcard pattern ("1.1-*"). */
public class ProtocolTolerance {

    private final ProtocolPluginAction pluginAction;
    private final ProtocolServerAction serverAction;
    private final List<String> patterns;

    public ProtocolTolerance(ProtocolPluginAction pluginAction, ProtocolServerAction serverAction, List<String> patterns) {
        this.pluginAction = pluginAction;
        this.serverAction = serverAction;
        this.patterns = patterns;
    }

    public boolean matches(String pluginVersion) {
        // Patterns are tried in list order and the first match ends the search; an empty list
        // gives false.
        for (String pattern : patterns) {
            if (FilenameUtils.wildcardMatch(pluginVersion, pattern))
                return true;
        }
        return false;
    }

    public ProtocolPluginAction getPluginAction() {
        return pluginAction;
    }

    public ProtocolServerAction getServerAction() {
        return serverAction;
    }
}
