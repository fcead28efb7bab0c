package driven.management.meta;

/**
 * The kind of a graph vertex or edge, and the view a graph is narrowed to. Element and assembly
 * views include pipe edges by default.
 */
public enum GraphType
{
  app, tap, pipe, element(pipe), assembly(pipe);

  private final GraphType[] children;

  GraphType(GraphType... children)
  {
    this.children = children;
  }

  public GraphType[] getChildren()
  {
    return children;
  }
}
