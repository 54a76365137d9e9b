package se.lanvaza.idrottsrabatten.datamodel;

import java.io.Serializable;

/**
 * Element of Content's "ContentCategory" list. No member of it is read anywhere.
 */
public class ContentCategory implements Serializable {
}
