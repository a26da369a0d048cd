/*
 * Declares an empty interface; implementing it adds no methods to a class.
 */
package dalbelio.disciples;

public interface ScrollBarParam
{
}
