/*
 * Three find-back targets: a user, an enterprise, or anonymous.
 */
package f.a.a.b.a.a.types;

public enum FindBackType
{
  FINDBACK_USER,  FINDBACK_ENTERPRISE,  FINDBACK_ANONYMOUS;
}
