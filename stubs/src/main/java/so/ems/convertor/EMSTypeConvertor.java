// Stands in for the maker's so.ems.convertor.EMSTypeConvertor: turns a field's content into a media id.
package so.ems.convertor;

public interface EMSTypeConvertor {

    Number convertToNumber(Object content);
}
