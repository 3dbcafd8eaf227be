package com.solrafen.snappii.formulas;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evaluates formulas such as "<price> * <count>" with JEXL. Each <tag> becomes a variable that
 * holds the tag's current value: a number when it reads as one, else the text. Parsed
 * expressions are cached per formula.
 */
public class FormulasEngine {

    public static final Pattern TAG = Pattern.compile("<([^<>]+)>");
    private static final Pattern INTEGER = Pattern.compile("-?\\d{1,17}");
    private static final Pattern DECIMAL = Pattern.compile("-?\\d*\\.\\d+");
    private static final JexlEngine JEXL = new JexlBuilder().strict(false).silent(true).safe(true).create();
    private static final Map<String, Parsed> CACHE = new ConcurrentHashMap<String, Parsed>();

    private static class Parsed {
        JexlExpression expression;
        List<String> tags = new ArrayList<String>();
    }

    // Returns "" when the formula cannot be parsed or evaluated.
    public static String evaluate(String formula, Map<String, String> values) {
        Parsed parsed = formula != null ? CACHE.get(formula) : null;
        try {
            if (parsed == null) {
                parsed = new Parsed();
                StringBuffer text = new StringBuffer();
                Matcher matcher = TAG.matcher(formula);
                while (matcher.find()) {
                    int index = parsed.tags.indexOf(matcher.group(1));
                    if (index < 0) {
                        index = parsed.tags.size();
                        parsed.tags.add(matcher.group(1));
                    }
                    matcher.appendReplacement(text, "t" + index);
                }
                matcher.appendTail(text);
                parsed.expression = JEXL.createExpression(text.toString());
                CACHE.put(formula, parsed);
            }
            MapContext context = new MapContext();
            for (int i = 0; i < parsed.tags.size(); i++) {
                context.set("t" + i, toValue(values.get(parsed.tags.get(i))));
            }
            return format(parsed.expression.evaluate(context));
        } catch (Exception e) {
            return "";
        }
    }

    private static Object toValue(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        if (INTEGER.matcher(trimmed).matches()) {
            return Long.parseLong(trimmed);
        }
        if (DECIMAL.matcher(trimmed).matches()) {
            return Double.parseDouble(trimmed);
        }
        return text;
    }

    // Whole doubles print without ".0".
    private static String format(Object result) {
        if (result == null) {
            return "";
        }
        if (result instanceof Double || result instanceof Float) {
            double d = ((Number) result).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
                return Long.toString((long) d);
            }
        }
        return String.valueOf(result);
    }

    public static void clearCache() {
        CACHE.clear();
    }
}
