// Stands in for the maker's so.ems.PropertyMutableEMSResourceInfo: the properties of a resource, changeable.
package so.ems;

public interface PropertyMutableEMSResourceInfo {

    void setProperty(String key, String value);

    /** Whether a property has been changed through this view. */
    boolean isModified();
}
