package app.game.ai;

public final class MoveSelector extends SafeDiscardAnalyzer
{

    /**
     * Scans the hand from the top index down, first for a non-trump card that isCandidate rejects,
     * then for a trump card it rejects, so non-trump cards are preferred. If both scans find
     * nothing, or something throws, the base class findLead decides.
     */
    private int findSafeLead(int who)
    {
        try
        {
            for(int a = handCount - 1; a >= 0; a--)
                if (DiscardAnalyzer.getSuit(handCards[a]) != app.game.board.DurakUiHelper.getTrumpSuit() && !isCandidate(handCards[a]))
                    return a;

            for(int a = handCount - 1; a >= 0; a--)
				if (DiscardAnalyzer.getSuit(handCards[a]) == app.game.board.DurakUiHelper.getTrumpSuit() && !isCandidate(handCards[a]))
					return a;
        }
        catch(Throwable t)
        {
            app.game.board.DurakUiHelper.logDebug("L3_LM", t.getMessage());
        }

        return super.findLead(who);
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

            // When the answer card is of the trump suit, any non-trump card qualifies, and so does a
            // lower-ranked trump card. Otherwise only a lower card of the answer's own suit
            // qualifies.
            if (DiscardAnalyzer.getSuit(answerCards[0]) == app.game.board.DurakUiHelper.getTrumpSuit())
            {
                if (DiscardAnalyzer.getSuit(idx) != app.game.board.DurakUiHelper.getTrumpSuit())
                    // idx is not trump and answer is trump -> select idx
                    return true;

                if (DiscardAnalyzer.getRank(idx) < DiscardAnalyzer.getRank(answerCards[0]))
                    // idx is trump and has lower rank -> select idx
                    return true;
            }
            else if (DiscardAnalyzer.getSuit(idx) == DiscardAnalyzer.getSuit(answerCards[0]) && DiscardAnalyzer.getRank(idx) < DiscardAnalyzer.getRank(answerCards[0]))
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
    public int findThrowIn(int who)
    {
        try
        {
			// Only seats 2 to 4 are accepted; anything else returns -1 before loadHand runs.
			if (who < 2 || who > 4)
			{
				// Invalid seat
                app.game.board.DurakUiHelper.logDebug("L3_Ad", "mov_" + who);
                return -1;
			}

			loadHand(who);
			
			if (handCount < 1)
                return -1;
				
			// Suits of low non trump pile cards that are followed by a trump card
			int i = 0;
			int suitNonTrump1 = -1;
			int suitNonTrump2 = -1;
			
			// Stops at tableCount - 1 because each step also reads tableCards[i + 1]. A third or
			// later match overwrites suitNonTrump2, so only the first and the last matching suits
			// are kept.
			for (i = 0; i < tableCount - 1; i++)
			{
				if (DiscardAnalyzer.getRank(tableCards[i]) < 8 && DiscardAnalyzer.getSuit(tableCards[i]) != app.game.board.DurakUiHelper.getTrumpSuit() && DiscardAnalyzer.getSuit(tableCards[i + 1]) == app.game.board.DurakUiHelper.getTrumpSuit())
				{
					if (suitNonTrump1 < 0)
					{
						suitNonTrump1 = DiscardAnalyzer.getSuit(tableCards[i]);
					}
					else
					{
						suitNonTrump2 = DiscardAnalyzer.getSuit(tableCards[i]);
					}
				}
			}
			
			// Both suits start at -1, so when no pile pair matched, this pass finds nothing as
			// long as getSuit never returns -1.
			for (i = handCount - 1; i >= 0; i--)
			{
				if ((DiscardAnalyzer.getSuit(handCards[i]) == suitNonTrump1 || DiscardAnalyzer.getSuit(handCards[i]) == suitNonTrump2) && super.isTableRank(handCards[i]) && DiscardAnalyzer.getRank(handCards[i]) < 8)
				{
					// First play non trump cards before trump covered ones
					return i;
				}
			}
			
			// loadAnswer runs again for every safe non-trump card it reaches, just before that
			// card's suit is compared with the answer.
			for (i = handCount - 1; i >= 0; i--)
			if (DiscardAnalyzer.getSuit(handCards[i]) != app.game.board.DurakUiHelper.getTrumpSuit() && super.isTableRank(handCards[i]))
            {
                super.loadAnswer(app.game.board.DurakUiHelper.getDefender());
                if (answerCount == 1 && DiscardAnalyzer.getSuit(handCards[i]) == DiscardAnalyzer.getSuit(answerCards[0]))
                    // Skip cards of the single answer card's suit
                    continue;

				return i;
            }
			
			// Find trump suit cards count
			int trumpCount = 0;
			for(i = 0; i < handCount; i++)
				if (DiscardAnalyzer.getSuit(handCards[i]) == app.game.board.DurakUiHelper.getTrumpSuit())
					trumpCount ++;
				
			for (i = handCount - 1; i >= 0; i--)
			{
				if (super.isTableRank(handCards[i]))
				{
					// With more than one trump card, a card is allowed if its rank is 4 or lower or
					// rank*2 + deckCount < 16. For example, with deckCount 3, ranks up to 6 pass
					// (6*2+3 = 15). Otherwise any safe card is allowed, but only when deckCount is
					// 0.
					if (trumpCount > 1 && (DiscardAnalyzer.getRank(handCards[i]) <= 4 || DiscardAnalyzer.getRank(handCards[i]) * 2 + deckCount < 16))
						return i;
					else if (deckCount == 0)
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
	public int findThrowInFallback(int who)
    {
        try
        {
			if (who < 2 || who > 4)
			{
				// Invalid seat
                app.game.board.DurakUiHelper.logDebug("L3_Ad2", "mov_" + who);
                return -1;
			}

            super.loadHand(who);
			
			if (handCount < 1)
                return -1;

			// A non-trump safe card is offered only while deckCount is 2 or less; otherwise, or
			// when none is found, the base class decides.
			if (deckCount <= 2)
			{
				for (int i = handCount - 1; i >= 0; i--)
					if (DiscardAnalyzer.getSuit(handCards[i]) != app.game.board.DurakUiHelper.getTrumpSuit() && isTableRank(handCards[i]))
						return i;
			}
        }
        catch(Throwable t)
        {
            app.game.board.DurakUiHelper.logDebug("L3_Ad2", t.getMessage());
        }

        return super.findThrowInFallback(who);
    }

    @Override
    public int findCover(int who, int target, boolean loadHand)
    {
        try
        {
            // who is also the seat for loadHand, so it gets the same 2 to 4
            // check.
            if (who < 2 || who > 4)
            {
                app.game.board.DurakUiHelper.logDebug("L3_An", "ans_" + who);
                return -1;
            }

            if (loadHand)
                loadHand(who);

            if (tableCount == 0)
            {
                app.game.board.DurakUiHelper.logDebug("L3_An", "cntT_0");
                return -1;
            }

            // A negative target means the top pile card, which is why an empty pile returns
            // -1 first.
            if(target < 0)
                target = tableCards[tableCount - 1];

            // The first pass needs a safe, higher card of the same suit. A trump card only passes
            // if its rank is 5 or lower or deckCount is 2 or less. The second pass repeats this
            // without the safety test.
            for (int a = handCount - 1; a >= 0; a--)
            {
				if (DiscardAnalyzer.getSuit(handCards[a]) == DiscardAnalyzer.getSuit(target) && DiscardAnalyzer.getRank(handCards[a]) > DiscardAnalyzer.getRank(target) && super.isTableRank(handCards[a]))
				if (DiscardAnalyzer.getSuit(handCards[a]) != app.game.board.DurakUiHelper.getTrumpSuit() || DiscardAnalyzer.getRank(handCards[a]) <= 5 || deckCount <= 2)
				return a;
			}
			
			int answer = -1;
			for (int a = handCount - 1; a >= 0; a--)
				if (DiscardAnalyzer.getSuit(handCards[a]) == DiscardAnalyzer.getSuit(target) && DiscardAnalyzer.getRank(handCards[a]) > DiscardAnalyzer.getRank(target))
				if (DiscardAnalyzer.getSuit(handCards[a]) != app.game.board.DurakUiHelper.getTrumpSuit() || DiscardAnalyzer.getRank(handCards[a]) <= 5 || deckCount <= 2)
				{
                    // This is reached when two neighbouring hand cards share a rank. The higher
                    // index is returned unless an earlier candidate exists at index above 0. In
                    // that case the earlier candidate wins when its gap to this card is larger
                    // than its own gap over the target card, or when this card's rank is 7 or
                    // more. For example, with selected 2, earlier 3 and this card 6, the gaps are
                    // 3 > 1, so the earlier card is kept.
                    if (a > 0 && DiscardAnalyzer.getRank(handCards[a]) == DiscardAnalyzer.getRank(handCards[a - 1]))
                    // If you have both pair cards, better keep the small one for later use
                        if (answer > 0)
                        {
                            if (DiscardAnalyzer.getRank(handCards[a]) - DiscardAnalyzer.getRank(handCards[answer]) > DiscardAnalyzer.getRank(handCards[answer]) - DiscardAnalyzer.getRank(target) || DiscardAnalyzer.getRank(handCards[a]) >= 7)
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

        return super.findCover(who, target, loadHand);
    }

    @Override
    public int findLead(int who)
    {
        try
        {
            if (who < 2 || who > 4)
            {
                app.game.board.DurakUiHelper.logDebug("L3_M", "mov_" + who);
                return -1;
            }

            super.loadHand(who);

            if (handCount < 1)
                return -1;

            super.loadAnswer(app.game.board.DurakUiHelper.getDefender());
            // A single answer card together with exactly two groups hands the choice to the
            // candidate search.
            if (answerCount == 1 && DiscardAnalyzer.countActiveSeats() == 2)
                // Single answer card with two groups: use the candidate-based search
                return findSafeLead(who);

            // prevRank is the rank of the highest-indexed non-trump card, or -1 if every card is of
            // the trump suit.
            int prevRank = -1;
            for (int a = handCount - 1; a >= 0; a--)
            if (DiscardAnalyzer.getSuit(handCards[a]) != app.game.board.DurakUiHelper.getTrumpSuit())
            {
                prevRank = DiscardAnalyzer.getRank(handCards[a]);
                break;
            }

            for (int a = handCount - 1; a >= 0; a--)
            {
                int suit1 = DiscardAnalyzer.getSuit(handCards[a]);
                int rank1 = DiscardAnalyzer.getRank(handCards[a]);
                boolean answerable = true;

                // A card is not answerable if an answer card of the same suit outranks it.
                for (int j = 0; j < answerCount; j++)
                if (DiscardAnalyzer.getSuit(answerCards[j]) == suit1 && DiscardAnalyzer.getRank(answerCards[j]) > rank1)
                {
                    answerable = false;
                    break;
                }

                if (answerable)
                    if (suit1 != app.game.board.DurakUiHelper.getTrumpSuit() && (prevRank == -1 || rank1 - prevRank <= 3))
                        if (rank1 <= 5 || rank1 * 2 + deckCount < 16)
                            return a;
            }
        }
        catch(Throwable t)
        {
            app.game.board.DurakUiHelper.logDebug("L3_M", t.getMessage());
        }

        return super.findLead(who);
    }	
}
