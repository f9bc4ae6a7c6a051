// Stand-in for Mapbox map SDK (a native renderer that cannot run here): evaluated against a feature.
package com.mapbox.mapboxsdk.style.expressions;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;

public class Expression {
  private final String operator;
  private final Object[] arguments;

  private Expression(String operator, Object... arguments) {
    this.operator = operator;
    this.arguments = arguments;
  }

  public static Expression get(String key) {
    return new Expression("get", key);
  }

  public static Expression has(String key) {
    return new Expression("has", key);
  }

  public static Expression literal(Number number) {
    return new Expression("literal", number);
  }

  public static Expression division(Expression a, Expression b) {
    return new Expression("/", a, b);
  }

  public static Expression all(Expression... input) {
    return new Expression("all", (Object[]) input);
  }

  public static Expression gte(Expression a, Expression b) {
    return new Expression(">=", a, b);
  }

  public static Expression lt(Expression a, Expression b) {
    return new Expression("<", a, b);
  }

  public static Expression toNumber(Expression input) {
    return new Expression("to-number", input);
  }

  public static Expression toString(Expression input) {
    return new Expression("to-string", input);
  }

  /** Stand-in hook: the value of this expression for one feature (null where the SDK would have none). */
  public Object evaluate(Feature feature) {
    switch (operator) {
      case "literal":
        return arguments[0];
      case "get": {
        JsonElement value = feature.hasProperty((String) arguments[0]) ? feature.getProperty((String) arguments[0]) : null;
        if (value == null || !value.isJsonPrimitive()) return null;
        JsonPrimitive p = value.getAsJsonPrimitive();
        return p.isNumber() ? (Object) p.getAsDouble() : p.isBoolean() ? (Object) p.getAsBoolean() : p.getAsString();
      }
      case "has":
        return feature.hasProperty((String) arguments[0]);
      case "all":
        for (Object e : arguments) if (!Boolean.TRUE.equals(((Expression) e).evaluate(feature))) return false;
        return true;
      case "to-number": {
        Object v = arg(0, feature);
        if (v instanceof Number) return v;
        try {
          return v == null ? 0.0 : Double.parseDouble(v.toString());
        } catch (NumberFormatException e) {
          // Text that is not a number gives null here, while in the style spec to-number makes the
          // evaluation fail.
          return null;
        }
      }
      case "to-string": {
        Object v = arg(0, feature);
        if (v instanceof Number && ((Number) v).doubleValue() == Math.rint(((Number) v).doubleValue())) return String.valueOf(((Number) v).longValue());
        return v == null ? "" : v.toString();
      }
      default: {
        Object a = arg(0, feature), b = arg(1, feature);
        // Only numbers compare here, so two strings give false, though the style spec compares
        // strings too. A non-number in a division gives null.
        if (!(a instanceof Number) || !(b instanceof Number)) return "/".equals(operator) ? null : false;
        double x = ((Number) a).doubleValue(), y = ((Number) b).doubleValue();
        return "/".equals(operator) ? (Object) (x / y) : ">=".equals(operator) ? x >= y : x < y;
      }
    }
  }

  private Object arg(int index, Feature feature) {
    return ((Expression) arguments[index]).evaluate(feature);
  }
}
