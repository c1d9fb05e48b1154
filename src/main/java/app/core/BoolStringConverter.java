/*
 * Maps a string to "1" when Boolean.parseBoolean reads it as true, otherwise to "0".
 */
package app.core;

final class BoolStringConverter implements UrlParams.Resolver
{
  public final String resolve(String value)
  {
    String result = "0";

    if (Boolean.parseBoolean(value))
      result = "1";

    return result;
  }
}
