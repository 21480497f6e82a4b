/*
 * Holds a single int constant that javac inlines into classes referencing it.
 */
package app.resources;

public final class LayoutResources {
  public static final int add_source_menu = 2131558400;
}
