package app.game.ai;

public final class MoveSelector extends SafeDiscardAnalyzer
{

    /**
     * Scans the hand from the top index down, first for a non-back card that isCandidate rejects,
     * then for a back card it rejects, so non-back cards are preferred. If both scans find
     * nothing, or something throws, the base class findLastIndex decides.
     */
    private int findLastSafeIndex(int answerSuit)
    {
        try
        {
            for(int a = tileCount - 1; a >= 0; a--)
                if (DiscardAnalyzer.getSuit(handTiles[a]) != app.game.board.DurakUiHelper.getTrumpSuit() && !isCandidate(handTiles[a]))
                    return a;

            for(int a = tileCount - 1; a >= 0; a--)
				if (DiscardAnalyzer.getSuit(handTiles[a]) == app.game.board.DurakUiHelper.getTrumpSuit() && !isCandidate(handTiles[a]))
					return a;
        }
        catch(Throwable t)
        {
            app.game.board.DurakUiHelper.logDebug("L3_LM", t.getMessage());
        }

        return super.findLastIndex(answerSuit);
    }

    private boolean isCandidate(int idx)
    {
        try
        {
			// Indices outside 0..35 are logged and treated as not a candidate rather than passed
			// on to getSuit or getRank.
			if (idx < 0 || idx > 35)
			{
				// Invalid card index
				app.game.board.DurakUiHelper.logDebug("L3_SM", "val_" + idx);
				return false;
			}

			// Only a single answer card is compared; with two or more answer cards no card counts
			// as a candidate.
			if (answerCount > 1)
                return false;

            // When the answer card is of the back suit, any non-back card qualifies, and so does a
            // lower-ranked back card. Otherwise only a lower card of the answer's own suit
            // qualifies.
            if (DiscardAnalyzer.getSuit(answerTiles[0]) == app.game.board.DurakUiHelper.getTrumpSuit())
            {
                if (DiscardAnalyzer.getSuit(idx) != app.game.board.DurakUiHelper.getTrumpSuit())
                    // idx is not back and answer is back -> select idx
                    return true;

                if (DiscardAnalyzer.getRank(idx) < DiscardAnalyzer.getRank(answerTiles[0]))
                    // idx is back and has lower rank -> select idx
                    return true;
            }
            else if (DiscardAnalyzer.getSuit(idx) == DiscardAnalyzer.getSuit(answerTiles[0]) && DiscardAnalyzer.getRank(idx) < DiscardAnalyzer.getRank(answerTiles[0]))
                // idx is the same suit as answer and lower rank -> select idx
                return true;
        }
        catch(Throwable t)
        {
            app.game.board.DurakUiHelper.logDebug("L3_SM", t.getMessage());
        }

        return false;
    }

    @Override
    public int findDiscard(int handSize)
    {
        try
        {
			// Only hand sizes 2 to 4 are accepted; anything else returns -1 before loadHand runs.
			if (handSize < 2 || handSize > 4)
			{
				// Invalid hand size
                app.game.board.DurakUiHelper.logDebug("L3_Ad", "mov_" + handSize);
                return -1;
			}

			loadHand(handSize);
			
			if (tileCount < 1)
                return -1;
				
			// Suits of low non back pile cards that are followed by a back card
			int i = 0;
			int suitNonBack1 = -1;
			int suitNonBack2 = -1;
			
			// Stops at pileCount - 1 because each step also reads pileTiles[i + 1]. A third or
			// later match overwrites suitNonBack2, so only the first and the last matching suits
			// are kept.
			for (i = 0; i < pileCount - 1; i++)
			{
				if (DiscardAnalyzer.getRank(pileTiles[i]) < 8 && DiscardAnalyzer.getSuit(pileTiles[i]) != app.game.board.DurakUiHelper.getTrumpSuit() && DiscardAnalyzer.getSuit(pileTiles[i + 1]) == app.game.board.DurakUiHelper.getTrumpSuit())
				{
					if (suitNonBack1 < 0)
					{
						suitNonBack1 = DiscardAnalyzer.getSuit(pileTiles[i]);
					}
					else
					{
						suitNonBack2 = DiscardAnalyzer.getSuit(pileTiles[i]);
					}
				}
			}
			
			// Both suits start at -1, so when no pile pair matched, this pass finds nothing as
			// long as getSuit never returns -1.
			for (i = tileCount - 1; i >= 0; i--)
			{
				if ((DiscardAnalyzer.getSuit(handTiles[i]) == suitNonBack1 || DiscardAnalyzer.getSuit(handTiles[i]) == suitNonBack2) && super.isPileRank(handTiles[i]) && DiscardAnalyzer.getRank(handTiles[i]) < 8)
				{
					// First play non back cards before back covered ones
					return i;
				}
			}
			
			// loadAnswer runs again for every safe non-back card it reaches, just before that
			// card's suit is compared with the answer.
			for (i = tileCount - 1; i >= 0; i--)
			if (DiscardAnalyzer.getSuit(handTiles[i]) != app.game.board.DurakUiHelper.getTrumpSuit() && super.isPileRank(handTiles[i]))
            {
                super.loadAnswer(app.game.board.DurakUiHelper.getDefender());
                if (answerCount == 1 && DiscardAnalyzer.getSuit(handTiles[i]) == DiscardAnalyzer.getSuit(answerTiles[0]))
                    // Skip cards of the single answer card's suit
                    continue;

				return i;
            }
			
			// Find back suit cards count
			int backCount = 0;
			for(i = 0; i < tileCount; i++)
				if (DiscardAnalyzer.getSuit(handTiles[i]) == app.game.board.DurakUiHelper.getTrumpSuit())
					backCount ++;
				
			for (i = tileCount - 1; i >= 0; i--)
			{
				if (super.isPileRank(handTiles[i]))
				{
					// With more than one back card, a card is allowed if its rank is 4 or lower or
					// rank*2 + meldCount < 16. For example, with meldCount 3, ranks up to 6 pass
					// (6*2+3 = 15). Otherwise any safe card is allowed, but only when meldCount is
					// 0.
					if (backCount > 1 && (DiscardAnalyzer.getRank(handTiles[i]) <= 4 || DiscardAnalyzer.getRank(handTiles[i]) * 2 + meldCount < 16))
						return i;
					else if (meldCount == 0)
						return i;
				}
			}			
        }
        catch(Throwable t)
        {
            app.game.board.DurakUiHelper.logDebug("L3_Ad", t.getMessage());
        }

        return -1;
    }
	
	@Override
	public int findDiscardFallback(int handSize)
    {
        try
        {
			if (handSize < 2 || handSize > 4)
			{
				// Invalid hand size
                app.game.board.DurakUiHelper.logDebug("L3_Ad2", "mov_" + handSize);
                return -1;
			}

            super.loadHand(handSize);
			
			if (tileCount < 1)
                return -1;

			// A non-back safe card is offered only while meldCount is 2 or less; otherwise, or
			// when none is found, the base class decides.
			if (meldCount <= 2)
			{
				for (int i = tileCount - 1; i >= 0; i--)
					if (DiscardAnalyzer.getSuit(handTiles[i]) != app.game.board.DurakUiHelper.getTrumpSuit() && isPileRank(handTiles[i]))
						return i;
			}
        }
        catch(Throwable t)
        {
            app.game.board.DurakUiHelper.logDebug("L3_Ad2", t.getMessage());
        }

        return super.findDiscardFallback(handSize);
    }

    @Override
    public int findMeldIndex(int answerSuit, int selectedTile, boolean loadHand)
    {
        try
        {
            // answerSuit is also used as the hand size for loadHand, so it gets the same 2 to 4
            // check.
            if (answerSuit < 2 || answerSuit > 4)
            {
                app.game.board.DurakUiHelper.logDebug("L3_An", "ans_" + answerSuit);
                return -1;
            }

            if (loadHand)
                loadHand(answerSuit);

            if (pileCount == 0)
            {
                app.game.board.DurakUiHelper.logDebug("L3_An", "cntT_0");
                return -1;
            }

            // A negative selectedTile means the top pile card, which is why an empty pile returns
            // -1 first.
            if(selectedTile < 0)
                selectedTile = pileTiles[pileCount - 1];

            // The first pass needs a safe, higher card of the same suit. A back card only passes
            // if its rank is 5 or lower or meldCount is 2 or less. The second pass repeats this
            // without the safety test.
            for (int a = tileCount - 1; a >= 0; a--)
            {
				if (DiscardAnalyzer.getSuit(handTiles[a]) == DiscardAnalyzer.getSuit(selectedTile) && DiscardAnalyzer.getRank(handTiles[a]) > DiscardAnalyzer.getRank(selectedTile) && super.isPileRank(handTiles[a]))
				if (DiscardAnalyzer.getSuit(handTiles[a]) != app.game.board.DurakUiHelper.getTrumpSuit() || DiscardAnalyzer.getRank(handTiles[a]) <= 5 || meldCount <= 2)
				return a;
			}
			
			int answer = -1;
			for (int a = tileCount - 1; a >= 0; a--)
				if (DiscardAnalyzer.getSuit(handTiles[a]) == DiscardAnalyzer.getSuit(selectedTile) && DiscardAnalyzer.getRank(handTiles[a]) > DiscardAnalyzer.getRank(selectedTile))
				if (DiscardAnalyzer.getSuit(handTiles[a]) != app.game.board.DurakUiHelper.getTrumpSuit() || DiscardAnalyzer.getRank(handTiles[a]) <= 5 || meldCount <= 2)
				{
                    // This is reached when two neighbouring hand cards share a rank. The higher
                    // index is returned unless an earlier candidate exists at index above 0. In
                    // that case the earlier candidate wins when its gap to this card is larger
                    // than its own gap over the selected tile, or when this card's rank is 7 or
                    // more. For example, with selected 2, earlier 3 and this card 6, the gaps are
                    // 3 > 1, so the earlier card is kept.
                    if (a > 0 && DiscardAnalyzer.getRank(handTiles[a]) == DiscardAnalyzer.getRank(handTiles[a - 1]))
                    // If you have both pair cards, better keep the small one for later use
                        if (answer > 0)
                        {
                            if (DiscardAnalyzer.getRank(handTiles[a]) - DiscardAnalyzer.getRank(handTiles[answer]) > DiscardAnalyzer.getRank(handTiles[answer]) - DiscardAnalyzer.getRank(selectedTile) || DiscardAnalyzer.getRank(handTiles[a]) >= 7)
                                return answer;
                            else
                            return a;
                        }
                        else
                            return a;

                    // Keeps the first match, so the highest matching index is the default answer.
                    // Because of the answer > 0 test above, a first match at index 0 never takes
                    // part in the pair comparison.
                    if (answer == -1)
                        answer = a;
				}

            if (answer >= 0)
                return answer;
        }
        catch(Throwable t)
        {
            app.game.board.DurakUiHelper.logDebug("L3_An", t.getMessage());
        }

        return super.findMeldIndex(answerSuit, selectedTile, loadHand);
    }

    @Override
    public int findLastIndex(int answerSuit)
    {
        try
        {
            if (answerSuit < 2 || answerSuit > 4)
            {
                app.game.board.DurakUiHelper.logDebug("L3_M", "mov_" + answerSuit);
                return -1;
            }

            super.loadHand(answerSuit);

            if (tileCount < 1)
                return -1;

            super.loadAnswer(app.game.board.DurakUiHelper.getDefender());
            // A single answer card together with exactly two groups hands the choice to the
            // candidate search.
            if (answerCount == 1 && DiscardAnalyzer.countGroups() == 2)
                // Single answer card with two groups: use the candidate-based search
                return findLastSafeIndex(answerSuit);

            // prevRank is the rank of the highest-indexed non-back card, or -1 if every card is of
            // the back suit.
            int prevRank = -1;
            for (int a = tileCount - 1; a >= 0; a--)
            if (DiscardAnalyzer.getSuit(handTiles[a]) != app.game.board.DurakUiHelper.getTrumpSuit())
            {
                prevRank = DiscardAnalyzer.getRank(handTiles[a]);
                break;
            }

            for (int a = tileCount - 1; a >= 0; a--)
            {
                int suit1 = DiscardAnalyzer.getSuit(handTiles[a]);
                int rank1 = DiscardAnalyzer.getRank(handTiles[a]);
                boolean answerable = true;

                // A card is not answerable if an answer card of the same suit outranks it.
                for (int j = 0; j < answerCount; j++)
                if (DiscardAnalyzer.getSuit(answerTiles[j]) == suit1 && DiscardAnalyzer.getRank(answerTiles[j]) > rank1)
                {
                    answerable = false;
                    break;
                }

                if (answerable)
                    if (suit1 != app.game.board.DurakUiHelper.getTrumpSuit() && (prevRank == -1 || rank1 - prevRank <= 3))
                        if (rank1 <= 5 || rank1 * 2 + meldCount < 16)
                            return a;
            }
        }
        catch(Throwable t)
        {
            app.game.board.DurakUiHelper.logDebug("L3_M", t.getMessage());
        }

        return super.findLastIndex(answerSuit);
    }	
}
