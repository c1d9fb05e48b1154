package app.core;

final class BoolStringConverter implements UrlParams.Resolver
{
  /**
   * Anything Boolean.parseBoolean rejects, including null, maps to "0".
   */
  public final String resolve(String value)
  {
    boolean b = Boolean.parseBoolean(value);
    String result = "0";

    if (b)
      result = "1";

    return result;
  }
}
