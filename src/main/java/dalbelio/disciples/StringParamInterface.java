/*
 * Declares an interface with no members, so implementing classes owe no methods.
 */
package dalbelio.disciples;

public interface StringParamInterface
{
}
