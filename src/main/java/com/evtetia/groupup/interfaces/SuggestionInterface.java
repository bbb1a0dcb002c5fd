/*
 * Single accessor exposing a SuggestionEnum type, the same shape as SuggestionItem.
 */
package com.evtetia.groupup.interfaces;

import com.evtetia.groupup.constants.SuggestionEnum;

public interface SuggestionInterface {
    SuggestionEnum getSuggestionType();
}
