/* Stand-in for the parameter framework's host side (not the real library): a named parameter. */
package cern.japc;

public interface ImmutableParameter {

	String getName();
}
