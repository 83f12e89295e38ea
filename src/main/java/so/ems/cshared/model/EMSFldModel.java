/*
 * Public view of one media item: its resources by index, creation and removal that read-only
 * implementations refuse, plus its id, multimedia info, modified state and available digit
 * algorithms.
 */
package so.ems.cshared.model;

import java.util.List;

import so.ems.MultimediaInfo;

public interface EMSFldModel {

    Number getMediaId();

    MultimediaInfo getMultimediaInfo();

    MultimediaInfo getMultimediaInfoForCommit();
    
    EMSResModel getResource(int index);

    EMSResModel createResource(String name, int size, List<String> mimeTypes, String fileName);

    boolean removeResource(int index);

    boolean isMutableModel();

    boolean isModified();

    List<String> getAvailableDigitAlgorithms();
}
