/*
 * Single accessor exposing a SuggestionEnum type, the same shape as SuggestionInterface.
 */
package com.evtetia.groupup.interfaces;

import com.evtetia.groupup.constants.SuggestionEnum;

public interface SuggestionItem {
    SuggestionEnum getSuggestionType();
}
