/*
 * A suggestion with no data of its own. Its fixed EVERYONE type is all a suggestion list has to go
 * on to show and handle it.
 */
package com.evtetia.groupup.beans;

import com.evtetia.groupup.constants.SuggestionEnum;
import com.evtetia.groupup.interfaces.SuggestionItem;

/**
 * The "everyone tagged" entry of the mention suggestions.
 */
public class EveryoneSuggestionItem implements SuggestionItem {

    @Override
    public SuggestionEnum getSuggestionType() {
        return SuggestionEnum.EVERYONE;
    }
}
