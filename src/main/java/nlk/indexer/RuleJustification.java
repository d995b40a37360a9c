/*
 * Carries the text that explains why a condition arose and gives it back unchanged as its string
 * form.
 */
package nlk.indexer;

import java.io.Serializable;

// why a condition arose
public class RuleJustification implements Serializable
{
  private String _text;

  public RuleJustification(String text)
  {
    _text = text;
  }

  public String toString()
  {
    return _text;
  }
}
