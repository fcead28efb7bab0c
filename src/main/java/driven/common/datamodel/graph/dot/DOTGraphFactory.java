/*
 * Writes an element graph model as Graphviz DOT text to a stream. writeGraph first numbers the
 * vertices by list position and drops edges whose endpoints are unknown. It then prints one
 * record-shaped node per vertex, one styled edge per kept link, and finally same-rank groups for
 * source and sink taps. Node labels come from buildLabel, which lays out name, id, type and
 * optional trace in a row/column table, and from clean, which escapes the label for a quoted
 * attribute. writeID and includeTrace must be set before writeGraph for them to affect labels.
 */
package driven.common.datamodel.graph.dot;

import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import driven.common.datamodel.graph.GraphFormatFactory;
import driven.common.util.StringUtil;
import driven.management.info.TapRole;
import driven.management.meta.GraphType;
import driven.management.schema.EdgeSchema;
import driven.management.schema.ElementGraphSchema;
import driven.management.schema.ElementTraceSchema;
import driven.management.schema.PipeSchema;
import driven.management.schema.ProcessSchema;
import driven.management.schema.TapSchema;
import driven.management.schema.VertexSchema;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DOTGraphFactory extends GraphFormatFactory
  {
  /**
   * When true, each node label shows the vertex id in the second column, in the same row as the
   * name.
   */
  private boolean writeID = false;
  /**
   * When true, nodes that carry a trace map list its class, method and source in the first label
   * column.
   */
  private boolean includeTrace = false;
  static final boolean markEdgeTypes = false;

  public boolean isWriteID()
    {
    return writeID;
    }

  public void setWriteID( boolean writeID )
    {
    this.writeID = writeID;
    }

  public boolean isIncludeTrace()
    {
    return includeTrace;
    }

  public void setIncludeTrace( boolean includeTrace )
    {
    this.includeTrace = includeTrace;
    }

  @Override
  public void writeGraph( Map<String, Object> rootModel, GraphType renderType, PrintStream outputStream )
    {
    List<Map<String, Object>> modelVertices = getList( rootModel, ElementGraphSchema.ElementGraph.vertices );
    List<Map<String, Object>> modelEdges = getList( rootModel, ElementGraphSchema.ElementGraph.edges );

    // Maps a vertex id to its index in resultVertices. These indices become the DOT node ids, so
    // the model's vertex order fixes the numbering.
    Map<String, Integer> vertexCache = new HashMap<String, Integer>();
    List<Map<String, Object>> resultVertices = new ArrayList<Map<String, Object>>();
    List<Map<String, Object>> resultEdges = new ArrayList<Map<String, Object>>();

    for( Map<String, Object> vertex : modelVertices )
      {
      resultVertices.add( vertex );
      vertexCache.put( (String) vertex.get( ProcessSchema.Process.id ), resultVertices.size() - 1 );
      }

    for( Map<String, Object> edge : modelEdges )
      {
      Integer sourceId = vertexCache.get( edge.get( EdgeSchema.Edge.sourceID ) );
      Integer targetID = vertexCache.get( edge.get( EdgeSchema.Edge.targetID ) );

      // Edges touching a vertex that is not in the model are left out entirely, so the later
      // lookups of source and target in resultVertices stay in range.
      if( sourceId == null || targetID == null )
        continue;

      HashMap<String, Object> link = new HashMap<String, Object>();
      resultEdges.add( link );
      link.putAll( edge );
      link.put( "source", sourceId );
      link.put( "target", targetID );
      }

    // The graph name is the model's graphType value printed as plain text.
    outputStream.println( "digraph " + rootModel.get( VertexSchema.Vertex.graphType ) + " {" );

    for( Map<String, Object> vertex : resultVertices )
      {
      outputStream.print( vertexCache.get( vertex.get( "id" ) ) );
      outputStream.print( " [" );
      writeLabel( outputStream, vertex );
      outputStream.print( ", " );
      writeShape( outputStream, vertex );
      outputStream.println( "];" );
      }

    for( Map<String, Object> edge : resultEdges )
      {
      String typeName = (String) edge.get( VertexSchema.Vertex.graphType );
      Integer sourceID = (Integer) edge.get( "source" );
      Integer targetID = (Integer) edge.get( "target" );

      outputStream.print( sourceID );
      outputStream.print( " -> " );
      outputStream.print( targetID );

      List<String> params = new ArrayList<String>();

      // valueOf throws if the edge has no graphType or one that is not a GraphType constant.
      GraphType graphType = GraphType.valueOf( typeName );

      if( graphType == GraphType.tap )
        params.add( "style=dotted" );

      // In an assembly render, a pipe edge touching any vertex that has a parentID is also dotted,
      // so one edge may print several style entries.
      if( renderType.equals( GraphType.assembly ) && graphType == GraphType.pipe && ( resultVertices.get( sourceID ).containsKey( PipeSchema.Pipe.parentID ) || resultVertices.get( targetID ).containsKey( PipeSchema.Pipe.parentID ) ) )
        params.add( "style=dotted" );

      Integer ordinal = (Integer) edge.get( EdgeSchema.Edge.ordinal );

      // Only a non-zero ordinal makes the edge bold; null and 0 leave the default line.
      if( ordinal != null && ordinal != 0 )
        params.add( "style=bold" );

      Map<String, Object> resultFields = getMap( edge, EdgeSchema.Edge.resultResolved );

      // The label shows the resolved field names on one line and their types on the next, each
      // list joined with commas, e.g. a,b over String,int.
      if( resultFields != null )
        {
        String names = StringUtil.join( getStringList( resultFields, "names" ), "," );
        String types = StringUtil.join( getStringList( resultFields, "types" ), "," );

        params.add( "label=\"" + StringUtil.join( Arrays.asList( names, types ), "\\n" ) + "\"" );
        }

      outputStream.print( "[" );
      outputStream.print( StringUtil.join( params, ", " ) );

      outputStream.println( "]" );

      // The closing semicolon is printed on its own line after the attribute list, which DOT
      // accepts.
      outputStream.println( ";" );
      }

    // Both sets hold DOT node ids. Only tap vertices with role source or sink are counted; any
    // other role is skipped.
    Set<Integer> sources = new HashSet<Integer>();
    Set<Integer> sinks = new HashSet<Integer>();

    for( Map<String, Object> node : resultVertices )
      {
      GraphType graphType = GraphType.valueOf( (String) node.get( VertexSchema.Vertex.graphType ) );

      if( graphType != GraphType.tap )
        continue;

      TapRole role = TapRole.valueOf( (String) node.get( TapSchema.Tap.role ) );

      if( role == TapRole.source )
        {
        sources.add( vertexCache.get( node.get( ProcessSchema.Process.id ) ) );
        }
      else if( role == TapRole.sink )
        {
        sinks.add( vertexCache.get( node.get( ProcessSchema.Process.id ) ) );
        }
      }

    // rank = same places all source taps on one level of the layout. An empty group is not printed
    // at all.
    if( !sources.isEmpty() )
      {
      outputStream.print( "{ rank = same; " );

      for( Integer source : sources )
        {
        outputStream.print( source );
        outputStream.print( "; " );
        }

      outputStream.println( "}" );
      }

    // Sink taps get the same treatment, on a shared level of their own.
    if( !sinks.isEmpty() )
      {
      outputStream.print( "{ rank = same; " );

      for( Integer sink : sinks )
        {
        outputStream.print( sink );
        outputStream.print( "; " );
        }

      outputStream.println( "}" );
      }

    outputStream.println( "}" );
    }

  /**
   * Rows grow downward and each column becomes one label section. Column 0 holds the name and any
   * trace lines; column 1 holds the id, the type and the operation or scheme type. TreeBasedTable
   * keeps rows and columns sorted. Each column is printed as a {a | b} record field, and the
   * columns are joined by |. Example: name p, type T and pipe operation type O with writeID off
   * give (0,0)=p, (0,1)=T and (1,1)=O, so the label is {p}|{T | O}.
   */
  private String buildLabel( Map<String, Object> node )
    {
    Table<Integer, Integer, String> labelTable = TreeBasedTable.create();

    String typeName = (String) node.get( VertexSchema.Vertex.graphType );

    putLabel( 0, 0, labelTable, (String) node.get( ProcessSchema.Process.name ) );

    int row = 0;

    if( writeID )
      row = putLabel( row, 1, labelTable, (String) node.get( ProcessSchema.Process.id ) ) + 1;

    // putLabel returns the row it was given, so the + 1 advances the row even when the value was
    // null and nothing was stored.
    row = putLabel( row, 1, labelTable, (String) node.get( ProcessSchema.Process.type ) ) + 1;

    switch( GraphType.valueOf( typeName ) )
      {
      case pipe:
        Map<String, Object> map = (Map<String, Object>) node.get( PipeSchema.Pipe.operation );
        if( map != null )
          labelTable.put( row++, 1, (String) map.get( ProcessSchema.Process.type ) );
        break;
      // This is the last case, so no break is needed.
      case tap:
        labelTable.put( row++, 1, (String) node.get( TapSchema.Tap.schemeType ) );
      }

    // Trace lines continue from the current row, in column 0 under the name.
    if( includeTrace && node.get( PipeSchema.Pipe.trace ) != null )
      {
      labelTable.put( row++, 0, "trace:" );
      labelTable.put( row++, 0, (String) ( (Map) node.get( PipeSchema.Pipe.trace ) ).get( ElementTraceSchema.ElementTrace.className ) );
      labelTable.put( row++, 0, (String) ( (Map) node.get( PipeSchema.Pipe.trace ) ).get( ElementTraceSchema.ElementTrace.methodName ) );
      labelTable.put( row++, 0, (String) ( (Map) node.get( PipeSchema.Pipe.trace ) ).get( ElementTraceSchema.ElementTrace.source ) );
      }

    Map<Integer, Map<Integer, String>> rows = labelTable.columnMap();

    List<String> columns = new ArrayList<String>();

    for( Map<Integer, String> stringMap : rows.values() )
      columns.add( "{" + StringUtil.join( stringMap.values(), " | " ) + "}" );

    return StringUtil.join( columns, "|" );
    }

  /**
   * Stores the value only when it is non-null, and hands back the same row for the caller to step
   * past.
   */
  private int putLabel( int row, int col, Table<Integer, Integer, String> labelTable, String value )
    {
    if( value != null )
      labelTable.put( row, col, value );

    return row;
    }

  private void writeLabel( PrintStream outputStream, Map<String, Object> node )
    {
    outputStream.print( "label = \"" );
    outputStream.print( clean( buildLabel( node ) ) );
    outputStream.print( "\"" );
    }

  /**
   * Every node uses the record shape so that the label's {..}|{..} fields are drawn as boxes; the
   * node's contents do not change this.
   */
  private void writeShape( PrintStream outputStream, Map<String, Object> node )
    {
    outputStream.print( "shape = record" );
    }

  /**
   * Swaps double quotes for single quotes and turns each newline into the two characters backslash
   * and n. This stops the label from closing its quoted attribute early or breaking the line. A
   * null value becomes an empty label.
   */
  private String clean( final Object value )
    {
    if( value == null )
      return "";

    return value.toString().replaceAll( "\"", "'" ).replaceAll( "\n", "\\\\n" );
    }
  }
