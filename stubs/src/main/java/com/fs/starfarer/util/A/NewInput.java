/* Stand-in for the game: the input parameter type of advance, named com.fs.starfarer.util.A.new in the built jar. */
package com.fs.starfarer.util.A;

public class NewInput {
}
