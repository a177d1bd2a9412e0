/* Stand-in for the parameter framework's host side (not the real library): a transaction that prepared values join. */
package cern.japc.transaction;

public interface CompositeTransaction {
}
