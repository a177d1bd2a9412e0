/* Stand-in for the parameter framework's value model (not the real library): describes the value of a parameter. */
package cern.japc;

public interface ValueDescriptor {
	Type getType();
}
