package driven.management.meta;

import driven.management.scope.AppMeta;
import driven.management.scope.FlowMeta;
import driven.management.scope.NodeMeta;
import driven.management.scope.ScopeMeta;
import driven.management.scope.SliceMeta;
import driven.management.scope.StepMeta;

import java.util.HashMap;

/**
 * Process levels, declared from the top (cluster) down to the slice; callers compare levels by
 * this order. The name is the document type.
 */
public enum ProcessType
{
  cluster(null), app(cluster), cascade(app), flow(app), step(flow), node(step), slice(node), undefined(null);

  private final ProcessType parent;

  ProcessType(ProcessType parent)
  {
    this.parent = parent;
  }

  public ProcessType getParent()
  {
    return parent;
  }

  /** True when the given level lies below this one, e.g. a slice below an app. */
  public boolean isChild(ProcessType type)
  {
    for (ProcessType level = type.parent; level != null; level = level.parent)
    {
      if (level == this)
        return true;
    }
    return false;
  }

  /** The next level down, following flows rather than cascades below an app; null below a slice. */
  public ProcessType getChild()
  {
    switch (this)
    {
      case cluster:
        return app;
      case app:
      case cascade:
        return flow;
      case flow:
        return step;
      case step:
        return node;
      case node:
        return slice;
      default:
        return null;
    }
  }

  /** The kinds a level's documents are split by; nodes and slices carry a SliceKind. */
  public Enum[] kinds()
  {
    return this == node || this == slice ? SliceKind.values() : new Enum[0];
  }

  /** Case-insensitive lookup; null or an unknown name gives undefined. */
  public static ProcessType fromString(String name)
  {
    for (ProcessType type : values())
    {
      if (type.name().equalsIgnoreCase(name))
        return type;
    }
    return undefined;
  }

  public static MetaBase getScopeMeta(ProcessType type)
  {
    switch (type)
    {
      case app:
        return new AppMeta(new HashMap<>());
      case flow:
        return new FlowMeta(new HashMap<>());
      case step:
        return new StepMeta(new HashMap<>());
      case node:
        return new NodeMeta(new HashMap<>());
      case slice:
        return new SliceMeta(new HashMap<>());
      default:
        return new ScopeMeta(new HashMap<>());
    }
  }
}
