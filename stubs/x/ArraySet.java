// Stand-in for the collection library's ArraySet (obfuscated package x); it hands on to java.util.HashSet.
package x;

import java.util.HashSet;

/**
 * A set of scopes.
 */
public class ArraySet<E> extends HashSet<E> {
}
