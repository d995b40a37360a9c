/*
 * Weights that CMQuery reads directly from the fields to score a hit, one for the name and one for
 * the text.
 */
package nlk.indexer;

import java.io.Serializable;

// how much a query word found in a resource's name, or in its text, adds to the resource's score
public class CMScore implements Serializable
{
  double _nameWeight;
  double _textWeight;

  public CMScore(double nameWeight, double textWeight)
  {
    _nameWeight = nameWeight;
    _textWeight = textWeight;
  }
}
