// Stand-in for Eclipse CDT: a DSF data model event
package org.eclipse.cdt.dsf.datamodel;

/**
 * An event about a data model context, dispatched by a service on its session.
 */
public interface IDMEvent<V extends IDMContext> {

	V getDMContext();
}
