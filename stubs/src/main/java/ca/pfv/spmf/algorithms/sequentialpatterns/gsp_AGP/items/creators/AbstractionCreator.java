/*
 * Stand-in for SPMF's GSP (package ca.pfv.spmf.algorithms.sequentialpatterns.gsp_AGP), which no
 * package registry serves: only what the project calls, written from its callers.
 */
package ca.pfv.spmf.algorithms.sequentialpatterns.gsp_AGP.items.creators;

/** How the items of a sequence relate in time; the project uses only the qualitative form. */
public abstract class AbstractionCreator
{
}
