/* Stand-in for the parameter framework's host side (not the real library): how a group's subscriptions are grouped; the plug-in only passes it on. */
package cern.japc.spi.group;

public interface GroupSubscriptionStrategyFactory {
}
