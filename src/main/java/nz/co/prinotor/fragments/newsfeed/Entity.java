/*
 * Carries no state; the newsfeed adapter tells its entries apart by runtime type checks against
 * Event and Business.
 */
package nz.co.prinotor.fragments.newsfeed;

public class Entity {
}
