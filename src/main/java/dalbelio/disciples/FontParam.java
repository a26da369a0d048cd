/*
 * Declares an empty public interface with no constants or methods to inherit.
 */
package dalbelio.disciples;

public interface FontParam
{
}
