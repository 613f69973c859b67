/*
 * Declares an empty class with no fields or methods.
 */
package alvedex.it.yougotour;

public class GCMIntentService {
}
