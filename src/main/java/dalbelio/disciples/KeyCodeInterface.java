/*
 * Declares an empty public interface that gives implementers no constants or methods.
 */
package dalbelio.disciples;

public interface KeyCodeInterface
{
}
