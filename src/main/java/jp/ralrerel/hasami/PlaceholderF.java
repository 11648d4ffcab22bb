/*
 * Declares an empty final class: no fields, constructors or methods.
 */
package jp.ralrerel.hasami;

public final class PlaceholderF
{
}
