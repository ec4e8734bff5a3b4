<%@ page trimDirectiveWhitespaces="true" import="javax.validation.constraints.*,org.lanvolor.webtools.*,org.lanvolor.webtools.annotation.Description" %>
<%!
@Description(name="item/get", value="gives an item with the quantity asked for")
public static class ItemParams extends Parameters<ItemParams> {
	@NotNull
	@Description(value="the item's name", example="Pens")
	public String name = null;

	@Min(1)
	@Description(value="how many", example="2", defaultValue="1")
	public Integer qty = 1;
}

public static class Item {
	public String name;
	public Integer qty;
}
%>
<%
ItemParams params = new ItemParams().loadFromRequest(request, response);
if (Serializer.reportErrors(request, response, out, params) == null) {
	Item item = new Item();
	item.name = params.name;
	item.qty = params.qty;
	Serializer.output(response, out, params, item);
}
%>
