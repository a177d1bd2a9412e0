/* Stand-in for the device middleware client (not the real library): what a list subscription hands back per name, to end it later. */
package cern.cmw.rda.client;

public interface ISubscriptionRequest {
}
