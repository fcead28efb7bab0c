package driven.management.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The plugin and server actions for the plugin versions that match one of its patterns; a pattern
 * matches the whole version, and '*' in it stands for any run of characters, so "*" matches every
 * version and "1.1-*" every 1.1 release.
 */
public class ProtocolTolerance {

    private final ProtocolPluginAction pluginAction;
    private final ProtocolServerAction serverAction;
    private final List<Pattern> patterns = new ArrayList<>();

    public ProtocolTolerance(ProtocolPluginAction pluginAction, ProtocolServerAction serverAction, List<String> patterns) {
        this.pluginAction = pluginAction;
        this.serverAction = serverAction;
        for (String pattern : patterns)
            this.patterns.add(Pattern.compile(Arrays.stream(pattern.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*"))));
    }

    public boolean matches(String pluginVersion) {
        for (Pattern pattern : patterns) {
            if (pattern.matcher(pluginVersion).matches())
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
