/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.veltelin.abcco40;

class Placeholder {
}
