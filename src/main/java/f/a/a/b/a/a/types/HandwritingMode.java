/*
 * Two handwriting modes: SET_HANDWRITING or PICTURE_HANDWRITING, chosen by callers.
 */
package f.a.a.b.a.a.types;

public enum HandwritingMode
{
  SET_HANDWRITING,  PICTURE_HANDWRITING;
}
