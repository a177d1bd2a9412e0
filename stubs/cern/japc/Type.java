/* Stand-in for the parameter framework's value model (not the real library): the kind of a value or descriptor. */
package cern.japc;

public enum Type {
	SIMPLE, MAP
}
