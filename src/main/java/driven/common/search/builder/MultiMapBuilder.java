/*
 * Flattens a parsed search request into a multivalued string map. The root search type goes under
 * "type". Each field match in the main query and in every search filter is then added under its
 * searchable name. One VisitorContext, built from the request's time zone and locale, is shared by
 * all of these visits.
 */
package driven.common.search.builder;

import driven.common.util.MultivaluedHashMap;
import driven.search.ast.QueryNode;
import driven.search.ast.RequestNode;
import driven.search.ast.RootSearchNode;
import driven.search.ast.SearchNode;
import driven.search.ast.match.FieldNode;
import driven.search.builder.Builder;
import driven.search.visitor.QueryNodeVisitor;
import driven.search.visitor.VisitorContext;
import driven.search.visitor.string.StringMatchVisitor;

import javax.ws.rs.core.MultivaluedMap;

public class MultiMapBuilder implements Builder<MultivaluedMap<String, String>> {

	class MapVisitor extends QueryNodeVisitor {
		private String type;
		private MultivaluedHashMap<String, String> map;

		public MapVisitor(final MultivaluedHashMap<String, String> map) {
			this.map = map;
		}

		public MapVisitor(final String type, final MultivaluedHashMap<String, String> map) {
			this.type = type;
			this.map = map;
		}

		@Override
		public void fieldNode(final FieldNode node, final VisitorContext context) {
			String name = node.getField().getSearchableName();
			if (type != null) {
				// Filter fields are namespaced by their filter type, so type "step" and name
				// "status" give the key "step.status"; the main query's visitor has no type, so
				// its keys stay bare.
				name = type + "." + name;
			}
			// Pushing the field lets the string match visitor know which field it renders. Popping
			// it afterwards keeps the shared context's field stack balanced for later field nodes
			// and filters.
			context.getCurrentFields().addFirst(node.getField());
			map.add(name, ((StringMatchVisitor) node.getMatch().visit(new StringMatchVisitor(), context)).buildString());
			context.getCurrentFields().removeFirst();
		}
	}

	@Override
	public MultivaluedHashMap<String, String> build(final RequestNode requestNode) {
		final MultivaluedHashMap<String, String> map = new MultivaluedHashMap<String, String>();
		final RootSearchNode rootNode = requestNode.getRootSearchNode();
		map.putSingle("type", rootNode.getType());
		final QueryNode queryNode = rootNode.getQueryNode();
		final VisitorContext context = new VisitorContext(requestNode.getTimeZone(), requestNode.getLocale());
		if (queryNode != null)
			queryNode.visit(new MapVisitor(map), context);
		for (final SearchNode searchNode : rootNode.getSearchFilters()) {
			searchNode.getQueryNode().visit(new MapVisitor(searchNode.getType(), map), context);
		}
		return map;
	}

}
