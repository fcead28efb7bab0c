/*
 * Decides whether a plugin version string, and the app metadata that carries it, counts as
 * compatible or obsolete. isCompatiblePlugin applies fixed thresholds to versions of the form
 * major.minor-tag-number. getIsObsoletePluginData turns that result and a migration marker from
 * AppMeta.objMap into an obsolete flag, which setIsObsoletePluginData writes back into the same
 * map.
 */
package driven.management.util;

import driven.common.util.Version;
import driven.common.util.logging.DrivenLogger;
import driven.management.schema.AppSchema;
import driven.management.scope.AppMeta;

import java.util.Set;
import java.util.TreeSet;

/**
 * Static helpers that expose version values from the common Version util
 * and check plugin version compatibility.
 */

public class VersionUtil
{
  public static String getMessagingProtocolVersion()
  {
    return Version.getVersion();
  }

  public static String getPluginVersion()
  {
    return Version.getVersion();
  }

  // plugin major versions 1.0 and 1.1 are treated as incompatible
  private static final Set<String> incompatibleMajorVersions = new TreeSet<String>()
  {{
      add("1.0");
      add("1.1");
    }};

  public static boolean isCompatiblePlugin(String p_plugin_version)
  {
    // Example: "1.1-EAP-8" splits into three parts; major 1 and minor 1 fall through to the EAP
    // rule and 8 > 7 gives true, while "1.1-WIP-382" gives false.
    String[] parts = p_plugin_version.split("-");
    if (parts.length == 3) // M-R-N
    {
      try
      {
        String[] majorminor = parts[0].split("\\.");

        if (majorminor.length < 2)
          return true;

        // major versions above 1 are compatible
        if (Integer.parseInt(majorminor[0]) > 1)
          return true;

        if (Integer.parseInt(majorminor[0]) == 1 && Integer.parseInt(majorminor[1]) < 1)
          return false;

        if (Integer.parseInt(majorminor[0]) == 1 && Integer.parseInt(majorminor[1]) > 1)
          return true;

        if (parts[1].equalsIgnoreCase("EAP"))
        {
          if (Integer.parseInt(parts[2]) > 7)
            return true;
          else
            return false;
        }

        if (parts[1].equalsIgnoreCase("WIP"))
        {
          if (Integer.parseInt(parts[2]) > 382)
            return true;
          else
            return false;
        }

        if (parts[1].equalsIgnoreCase("DEV"))
          return true;
      }
      catch (NumberFormatException err)
      {
        // unparseable version numbers are assumed compatible
        return true;
      }
    }
    else if (parts.length == 0)
    {
      // String.split drops trailing empty strings, so only an input made entirely of hyphens
      // yields no parts.
      return true;
    }
    else
    {
      // not in M-R-N form: check the leading part against known incompatible versions
      if (parts[0].startsWith("__"))
        return false;

      for (String major_minor : incompatibleMajorVersions)
        if (parts[0].startsWith(major_minor))
          return false;

      return true;
    }

    // Reached for a 1.1 version whose middle part is none of EAP, WIP or DEV, e.g. "1.1-RC-3",
    // which is treated as incompatible.
    return false;
  }

  public static boolean getIsObsoletePluginData(AppMeta p_app_meta)
  {
    String pv = (String) p_app_meta.objMap.get(AppSchema.App.pluginVersion);
    String drivenOriginalIndex = (String) p_app_meta.objMap.get(AppSchema.App.drivenOriginalSource);

    // The migration marker is checked first, so migrated data is never obsolete even when the
    // version is missing or old.
    if (drivenOriginalIndex != null)
    {
      DrivenLogger.LOG.debug("old plugin but migrated data", new Object[0]);
      return false;
    }

    if (pv == null)
    {
      DrivenLogger.LOG.debug("version string missing.", new Object[0]);
      return true;
    }

    boolean compatiblePlugin = isCompatiblePlugin(pv);
    return !compatiblePlugin;
  }

  public static void setIsObsoletePluginData(AppMeta p_app_meta)
  {
    // The flag is stored as a boxed Boolean under the isObsoletePluginData key, changing the map
    // in place.
    p_app_meta.objMap.put("isObsoletePluginData", getIsObsoletePluginData(p_app_meta));
  }
}
