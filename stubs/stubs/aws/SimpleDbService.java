/*
 * Keeps SimpleDB domains in memory as nested maps, all guarded by this object's lock. handle
 * dispatches each query-API call on its Action to the put, delete, get, list and Select paths.
 * Every reply is wrapped in the same XML envelope built by reply.
 */
package stubs.aws;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.aws.AwsStandIn.AwsError;
import stubs.aws.AwsStandIn.Call;
import stubs.aws.AwsStandIn.Reply;

/**
 * Part of the stand-in for AWS (see {@link AwsStandIn}): SimpleDB. Domains hold items, items hold
 * attributes, and an attribute holds one or more distinct values, all in memory. It answers
 * CreateDomain, DeleteDomain, ListDomains, PutAttributes, BatchPutAttributes, GetAttributes,
 * DeleteAttributes, BatchDeleteAttributes (with their Expected conditions) and Select, whose
 * expressions it parses and runs: output *, itemName(), count(*) or a list of attributes; where with
 * =, !=, &lt;, &gt;, &lt;=, &gt;=, like, not like, between, in, is [not] null, every(), and, or, not
 * and parentheses, comparing values as strings; order by; limit (default 100) with NextToken paging.
 */
class SimpleDbService {
    private static final String NAMESPACE = "http://sdb.amazonaws.com/doc/2009-04-15/";
    private static final int MAX_BATCH_ITEMS = 25;

    /**
     * domain, then item name, then attribute name, then its values
     */
    private final Map<String, Map<String, Map<String, List<String>>>> domains = new TreeMap<>();

    /**
     * Every read here sees the last write, whatever ConsistentRead says, whereas SimpleDB reads
     * are eventually consistent unless ConsistentRead is true.
     */
    synchronized Reply handle(Call call) {
        String action = call.requireParam("Action");
        switch (action) {
            case "CreateDomain" -> domains.putIfAbsent(call.requireParam("DomainName"), new LinkedHashMap<>());
            case "DeleteDomain" -> domains.remove(call.requireParam("DomainName"));
            case "ListDomains" -> {
                return listDomains(call);
            }
            case "PutAttributes" -> {
                Map<String, Map<String, List<String>>> domain = domain(call.requireParam("DomainName"));
                String itemName = call.requireParam("ItemName");
                checkExpected(call, domain.get(itemName));
                put(domain, itemName, attributes(call, ""));
            }
            case "BatchPutAttributes" -> {
                Map<String, Map<String, List<String>>> domain = domain(call.requireParam("DomainName"));
                Map<Integer, String> items = batchItems(call);
                for (Map.Entry<Integer, String> item : items.entrySet()) {
                    put(domain, item.getValue(), attributes(call, "Item." + item.getKey() + "."));
                }
            }
            case "GetAttributes" -> {
                return getAttributes(call);
            }
            case "DeleteAttributes" -> {
                Map<String, Map<String, List<String>>> domain = domain(call.requireParam("DomainName"));
                String itemName = call.requireParam("ItemName");
                checkExpected(call, domain.get(itemName));
                delete(domain, itemName, attributes(call, ""));
            }
            case "BatchDeleteAttributes" -> {
                Map<String, Map<String, List<String>>> domain = domain(call.requireParam("DomainName"));
                for (Map.Entry<Integer, String> item : batchItems(call).entrySet()) {
                    delete(domain, item.getValue(), attributes(call, "Item." + item.getKey() + "."));
                }
            }
            case "Select" -> {
                return select(call);
            }
            default -> throw new AwsError(400, "InvalidAction", "The action " + action + " is not valid for this web service.");
        }
        return reply(action, null);
    }

    private static Reply reply(String action, String result) {
        // BoxUsage is the same fixed figure on every reply, whereas SimpleDB reports the machine
        // usage each request actually took.
        return Reply.xml("<" + action + "Response xmlns=\"" + NAMESPACE + "\">"
                + (result == null ? "" : "<" + action + "Result>" + result + "</" + action + "Result>")
                + "<ResponseMetadata><RequestId>" + java.util.UUID.randomUUID() + "</RequestId><BoxUsage>0.0000219907</BoxUsage></ResponseMetadata></"
                + action + "Response>");
    }

    private Map<String, Map<String, List<String>>> domain(String name) {
        Map<String, Map<String, List<String>>> domain = domains.get(name);
        if (domain == null) throw new AwsError(400, "NoSuchDomain", "The specified domain does not exist.");
        return domain;
    }

    /**
     * One attribute of a put or delete: its name, its value (null in a delete of all values) and
     * whether it replaces the values the item had.
     */
    private record Attribute(String name, String value, boolean replace) {
    }

    /**
     * The PREFIXAttribute.N.Name/Value/Replace parameters, in the order of N, whatever N starts at.
     */
    private static List<Attribute> attributes(Call call, String prefix) {
        Pattern namePattern = Pattern.compile(Pattern.quote(prefix) + "Attribute\\.(\\d+)\\.Name");
        TreeMap<Integer, String> names = new TreeMap<>();
        for (String param : call.params.keySet()) {
            Matcher matcher = namePattern.matcher(param);
            if (matcher.matches()) names.put(Integer.parseInt(matcher.group(1)), call.params.get(param));
        }
        List<Attribute> result = new ArrayList<>();
        names.forEach((index, name) -> result.add(new Attribute(name, call.param(prefix + "Attribute." + index + ".Value"),
                "true".equals(call.param(prefix + "Attribute." + index + ".Replace")))));
        return result;
    }

    private static Map<Integer, String> batchItems(Call call) {
        Pattern itemPattern = Pattern.compile("Item\\.(\\d+)\\.ItemName");
        TreeMap<Integer, String> items = new TreeMap<>();
        for (String param : call.params.keySet()) {
            Matcher matcher = itemPattern.matcher(param);
            if (matcher.matches()) items.put(Integer.parseInt(matcher.group(1)), call.params.get(param));
        }
        if (items.isEmpty()) throw new AwsError(400, "MissingParameter", "The request must contain the parameter ItemName");
        if (items.size() > MAX_BATCH_ITEMS) {
            throw new AwsError(400, "NumberSubmittedItemsExceeded", "Too many items in a single call. Up to 25 items per call allowed.");
        }
        return items;
    }

    /**
     * Replacing attributes lose all their old values first; then every value is added unless the
     * attribute already has it.
     */
    private static void put(Map<String, Map<String, List<String>>> domain, String itemName, List<Attribute> attributes) {
        // No limit on attributes per item or on name and value length is checked here, while
        // SimpleDB refuses more than 256 attribute name-value pairs in an item and names or values
        // over 1024 bytes.
        if (attributes.isEmpty()) throw new AwsError(400, "MissingParameter", "The request must contain the parameter Attribute.Name");
        Map<String, List<String>> item = domain.computeIfAbsent(itemName, name -> new LinkedHashMap<>());
        for (Attribute attribute : attributes) {
            if (attribute.value() == null) throw new AwsError(400, "MissingParameter", "The request must contain the parameter Attribute.Value");
            if (attribute.replace()) item.remove(attribute.name());
        }
        for (Attribute attribute : attributes) {
            List<String> values = item.computeIfAbsent(attribute.name(), name -> new ArrayList<>());
            if (!values.contains(attribute.value())) values.add(attribute.value());
        }
    }

    /**
     * No attributes deletes the whole item; a name alone deletes all its values; an item left
     * without attributes is gone.
     */
    private static void delete(Map<String, Map<String, List<String>>> domain, String itemName, List<Attribute> attributes) {
        Map<String, List<String>> item = domain.get(itemName);
        if (item == null) return;
        if (attributes.isEmpty()) {
            domain.remove(itemName);
            return;
        }
        for (Attribute attribute : attributes) {
            if (attribute.value() == null) {
                item.remove(attribute.name());
            } else {
                List<String> values = item.get(attribute.name());
                if (values != null) {
                    values.remove(attribute.value());
                    if (values.isEmpty()) item.remove(attribute.name());
                }
            }
        }
        if (item.isEmpty()) domain.remove(itemName);
    }

    /**
     * Expected.Exists=false demands that the attribute be absent; otherwise it must have exactly
     * the single value Expected.Value.
     */
    private static void checkExpected(Call call, Map<String, List<String>> item) {
        String name = call.param("Expected.Name");
        if (name == null) return;
        String value = call.param("Expected.Value");
        List<String> current = item == null ? null : item.get(name);
        if ("false".equals(call.param("Expected.Exists"))) {
            if (value != null) throw new AwsError(400, "IncompleteExpectedExpression", "If Expected.Exists = false, Expected.Value cannot be specified");
            if (current != null) throw new AwsError(409, "ConditionalCheckFailed", "Conditional check failed. Attribute (" + name + ") value exists");
        } else {
            if (value == null) throw new AwsError(400, "IncompleteExpectedExpression", "If Expected.Exists = true or unspecified, then Expected.Value has to be specified");
            if (current == null) throw new AwsError(404, "AttributeDoesNotExist", "Attribute (" + name + ") does not exist");
            if (current.size() > 1) throw new AwsError(409, "MultiValuedAttribute", "Attribute (" + name + ") is multi-valued. Conditional check can only be performed on a single-valued attribute");
            if (!current.get(0).equals(value)) {
                throw new AwsError(409, "ConditionalCheckFailed",
                        "Conditional check failed. Attribute (" + name + ") value is (" + current.get(0) + ") but was expected (" + value + ")");
            }
        }
    }

    private Reply listDomains(Call call) {
        // Any MaxNumberOfDomains is accepted here, including 0 or values above 100, which SimpleDB
        // rejects as outside 1 to 100; with 0 and a non-empty domain list, the reply carries a
        // NextToken for the same offset.
        int max = call.param("MaxNumberOfDomains") == null ? 100 : Integer.parseInt(call.param("MaxNumberOfDomains"));
        int start = call.param("NextToken") == null ? 0 : decodeToken(call.param("NextToken"));
        List<String> names = new ArrayList<>(domains.keySet());
        StringBuilder result = new StringBuilder();
        for (int n = start; n < Math.min(names.size(), start + max); n++) {
            result.append("<DomainName>").append(AwsStandIn.xml(names.get(n))).append("</DomainName>");
        }
        if (start + max < names.size()) result.append("<NextToken>").append(encodeToken(start + max)).append("</NextToken>");
        return reply("ListDomains", result.toString());
    }

    private Reply getAttributes(Call call) {
        Map<String, List<String>> item = domain(call.requireParam("DomainName")).get(call.requireParam("ItemName"));
        List<String> wanted = new ArrayList<>();
        call.params.forEach((param, value) -> {
            if (param.startsWith("AttributeName.")) wanted.add(value);
        });
        StringBuilder result = new StringBuilder();
        if (item != null) {
            item.forEach((name, values) -> {
                if (wanted.isEmpty() || wanted.contains(name)) appendAttribute(result, name, values);
            });
        }
        return reply("GetAttributes", result.toString());
    }

    private static void appendAttribute(StringBuilder result, String name, List<String> values) {
        for (String value : values) {
            result.append("<Attribute><Name>").append(AwsStandIn.xml(name)).append("</Name><Value>").append(AwsStandIn.xml(value)).append("</Value></Attribute>");
        }
    }

    private static String encodeToken(int offset) {
        return Base64.getEncoder().encodeToString(("offset:" + offset).getBytes(StandardCharsets.UTF_8));
    }

    private static int decodeToken(String token) {
        try {
            return Integer.parseInt(new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8).substring("offset:".length()));
        } catch (RuntimeException e) {
            throw new AwsError(400, "InvalidNextToken", "The specified next token is not valid.");
        }
    }

    private Reply select(Call call) {
        Query query = new SelectParser(call.requireParam("SelectExpression")).parse();
        Map<String, Map<String, List<String>>> domain = domain(query.domain);

        List<String> matches = new ArrayList<>();
        domain.forEach((itemName, attributes) -> {
            if (query.where == null || query.where.test(new Item(itemName, attributes))) matches.add(itemName);
        });
        StringBuilder result = new StringBuilder();
        if (query.count) {
            result.append("<Item><Name>Domain</Name><Attribute><Name>Count</Name><Value>").append(matches.size()).append("</Value></Attribute></Item>");
            return reply("Select", result.toString());
        }
        // The sort attribute need not appear in the where clause here, and items without it sort
        // last; SimpleDB rejects an order by whose attribute is not constrained by a predicate.
        if (query.orderBy != null) {
            Comparator<String> order = Comparator.comparing(itemName -> sortValue(query.orderBy, itemName, domain.get(itemName)),
                    Comparator.nullsLast(Comparator.naturalOrder()));
            matches.sort(query.descending ? order.reversed() : order);
        }

        int start = call.param("NextToken") == null ? 0 : decodeToken(call.param("NextToken"));
        int end = Math.min(matches.size(), start + query.limit);
        for (String itemName : matches.subList(Math.min(start, matches.size()), end)) {
            result.append("<Item><Name>").append(AwsStandIn.xml(itemName)).append("</Name>");
            domain.get(itemName).forEach((name, values) -> {
                if (query.output == null || query.output.contains(name)) appendAttribute(result, name, values);
            });
            result.append("</Item>");
        }
        if (end < matches.size()) result.append("<NextToken>").append(encodeToken(end)).append("</NextToken>");
        return reply("Select", result.toString());
    }

    private static String sortValue(String attribute, String itemName, Map<String, List<String>> attributes) {
        if (attribute.equals("itemName()")) return itemName;
        List<String> values = attributes.get(attribute);
        return values == null ? null : new TreeSet<>(values).first();
    }

    record Item(String name, Map<String, List<String>> attributes) {
    }

    /**
     * A parsed Select: output is null for all attributes and empty for itemName() alone.
     */
    static final class Query {
        List<String> output;
        boolean count;
        String domain;
        Predicate<Item> where;
        String orderBy;
        boolean descending;
        int limit = 100;
    }

    /**
     * Recursive descent over the tokens of a Select expression.
     */
    static final class SelectParser {
        private static final Pattern TOKEN = Pattern.compile(
                "\\s*(?:(`(?:[^`]|``)*`)|('(?:[^']|'')*'|\"(?:[^\"]|\"\")*\")|(!=|<>|<=|>=|[=<>(),*])|([A-Za-z0-9_$.\\-]+))");
        private final List<String[]> tokens = new ArrayList<>();
        private int position = 0;

        SelectParser(String expression) {
            Matcher matcher = TOKEN.matcher(expression);
            int at = 0;
            while (at < expression.length() && matcher.find(at) && matcher.start() == at) {
                if (matcher.group(1) != null) tokens.add(new String[]{"name", unquote(matcher.group(1))});
                else if (matcher.group(2) != null) tokens.add(new String[]{"string", unquote(matcher.group(2))});
                else if (matcher.group(3) != null) tokens.add(new String[]{"symbol", matcher.group(3)});
                else tokens.add(new String[]{"word", matcher.group(4)});
                at = matcher.end();
            }
            if (!expression.substring(at).isBlank()) throw invalid("Unexpected text: " + expression.substring(at));
        }

        private static String unquote(String quoted) {
            char quote = quoted.charAt(0);
            return quoted.substring(1, quoted.length() - 1).replace("" + quote + quote, "" + quote);
        }

        private static AwsError invalid(String message) {
            return new AwsError(400, "InvalidQueryExpression", "The specified query expression syntax is not valid. " + message);
        }

        private String[] peek() {
            return position < tokens.size() ? tokens.get(position) : new String[]{"end", ""};
        }

        private boolean isWord(String word) {
            return peek()[0].equals("word") && peek()[1].equalsIgnoreCase(word);
        }

        private boolean isSymbol(String symbol) {
            return peek()[0].equals("symbol") && peek()[1].equals(symbol);
        }

        private void expectWord(String word) {
            if (!isWord(word)) throw invalid("Expected " + word + " but found '" + peek()[1] + "'");
            position++;
        }

        private void expectSymbol(String symbol) {
            if (!isSymbol(symbol)) throw invalid("Expected " + symbol + " but found '" + peek()[1] + "'");
            position++;
        }

        /**
         * An attribute name, bare or in backquotes, or itemName().
         */
        private String name() {
            String[] token = peek();
            if (!token[0].equals("name") && !token[0].equals("word")) throw invalid("Expected a name but found '" + token[1] + "'");
            position++;
            if (token[0].equals("word") && token[1].equalsIgnoreCase("itemName") && isSymbol("(")) {
                position++;
                expectSymbol(")");
                return "itemName()";
            }
            return token[1];
        }

        private String value() {
            String[] token = peek();
            if (!token[0].equals("string")) throw invalid("Expected a quoted value but found '" + token[1] + "'");
            position++;
            return token[1];
        }

        Query parse() {
            Query query = new Query();
            expectWord("select");
            if (isSymbol("*")) {
                position++;
            } else if (isWord("count")) {
                position++;
                expectSymbol("(");
                expectSymbol("*");
                expectSymbol(")");
                query.count = true;
            } else {
                query.output = new ArrayList<>();
                String first = name();
                if (!first.equals("itemName()")) {
                    query.output.add(first);
                    while (isSymbol(",")) {
                        position++;
                        query.output.add(name());
                    }
                }
            }
            expectWord("from");
            query.domain = name();
            if (isWord("where")) {
                position++;
                query.where = or();
            }
            if (isWord("order")) {
                position++;
                expectWord("by");
                query.orderBy = name();
                if (isWord("desc")) {
                    query.descending = true;
                    position++;
                } else if (isWord("asc")) {
                    position++;
                }
            }
            if (isWord("limit")) {
                position++;
                String[] token = peek();
                position++;
                try {
                    query.limit = Integer.parseInt(token[1]);
                } catch (NumberFormatException e) {
                    throw invalid("Bad limit " + token[1]);
                }
                if (query.limit < 1 || query.limit > 2500) throw new AwsError(400, "InvalidParameterValue", "The limit must be between 1 and 2500");
            }
            if (position < tokens.size()) throw invalid("Unexpected '" + peek()[1] + "'");
            return query;
        }

        private Predicate<Item> or() {
            Predicate<Item> result = and();
            while (isWord("or")) {
                position++;
                result = result.or(and());
            }
            return result;
        }

        private Predicate<Item> and() {
            Predicate<Item> result = not();
            while (isWord("and") || isWord("intersection")) {
                position++;
                result = result.and(not());
            }
            return result;
        }

        private Predicate<Item> not() {
            if (isWord("not")) {
                position++;
                return not().negate();
            }
            if (isSymbol("(")) {
                position++;
                Predicate<Item> inner = or();
                expectSymbol(")");
                return inner;
            }
            return comparison();
        }

        /**
         * A predicate holds when any value of the attribute satisfies it, or for every(name) when
         * all of them do.
         */
        private Predicate<Item> comparison() {
            boolean every = false;
            String name;
            if (isWord("every") && position + 1 < tokens.size() && tokens.get(position + 1)[1].equals("(")) {
                position += 2;
                name = name();
                expectSymbol(")");
                every = true;
            } else {
                name = name();
            }
            Predicate<String> test;
            if (isWord("is")) {
                position++;
                boolean negated = isWord("not");
                if (negated) position++;
                expectWord("null");
                return item -> values(item, name).isEmpty() != negated;
            } else if (isWord("like") || isWord("not")) {
                boolean negated = isWord("not");
                if (negated) {
                    position++;
                    expectWord("like");
                } else {
                    position++;
                }
                Pattern pattern = likePattern(value());
                test = value -> pattern.matcher(value).matches() != negated;
            } else if (isWord("between")) {
                position++;
                String low = value();
                expectWord("and");
                String high = value();
                test = value -> value.compareTo(low) >= 0 && value.compareTo(high) <= 0;
            } else if (isWord("in")) {
                position++;
                expectSymbol("(");
                List<String> options = new ArrayList<>();
                options.add(value());
                while (isSymbol(",")) {
                    position++;
                    options.add(value());
                }
                expectSymbol(")");
                test = options::contains;
            } else if (peek()[0].equals("symbol")) {
                String operator = peek()[1];
                position++;
                String operand = value();
                test = switch (operator) {
                    case "=" -> value -> value.equals(operand);
                    case "!=", "<>" -> value -> !value.equals(operand);
                    case "<" -> value -> value.compareTo(operand) < 0;
                    case ">" -> value -> value.compareTo(operand) > 0;
                    case "<=" -> value -> value.compareTo(operand) <= 0;
                    case ">=" -> value -> value.compareTo(operand) >= 0;
                    default -> throw invalid("Unknown operator " + operator);
                };
            } else {
                throw invalid("Expected a comparison after " + name);
            }
            boolean all = every;
            return item -> {
                List<String> values = values(item, name);
                return all ? !values.isEmpty() && values.stream().allMatch(test) : values.stream().anyMatch(test);
            };
        }

        private static List<String> values(Item item, String name) {
            if (name.equals("itemName()")) return List.of(item.name());
            return item.attributes().getOrDefault(name, List.of());
        }

        /**
         * '%' matches any run of characters; everything else matches itself.
         */
        private static Pattern likePattern(String like) {
            List<String> parts = new ArrayList<>();
            for (String part : like.split("%", -1)) parts.add(Pattern.quote(part));
            return Pattern.compile(String.join(".*", parts), Pattern.DOTALL);
        }
    }
}
