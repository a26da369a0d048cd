/*
 * Declares an empty public interface; implementing it adds no members or constants.
 */
package dalbelio.disciples;

public interface GlobalConstants
{
}
