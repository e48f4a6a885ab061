/*
 * Holds one public, mutable setting, the redundancy elimination strategy, which defaults to
 * restricted subsumption.
 */
package edu.raltarix.image;

public class Configuration {
  public static enum RedundancyEliminationStrategy {Full_Subsumption, Restricted_Subsumption}; 
  public RedundancyEliminationStrategy redundancyElimination = RedundancyEliminationStrategy.Restricted_Subsumption;

}
