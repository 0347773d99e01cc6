/*
 * Empty marker type; implementing it makes a game Serializable.
 */
package com.zaltavio.model;

import java.io.Serializable;

public interface Game extends Serializable{

}
