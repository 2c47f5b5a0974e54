/*
 * Keeps the play queue as track ids in a growable long array: size counts the valid entries and
 * position points at the current one. While shuffle mode 1 is on, ids holds the shuffled order and
 * shuffleBackup the original; removeAt, and insertAt when given a non-zero shuffle mode, edit both
 * so they stay in step. position may drift out of range; getPosition and setPosition clamp it, and
 * advanceForRepeat settles stepping past the end. saveState and restoreState keep the queue in
 * SharedPreferences as one string of reversed hex ids, plus length and position.
 */
package us.syvitro.marine.service;

import android.content.SharedPreferences;

import java.util.Random;

public final class PlayQueue
{
	private int size; // number of elements in queue
	private long[] ids;
	private long[] shuffleBackup;
	/**
	 * -1 until set; it can be left out of range, and getPosition corrects it on read.
	 */
	private int position; // position of current item in playing queue 'ids'
	private Random random;
	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
			'e', 'f' };

	public PlayQueue()
	{
		this.size = 0;
		this.ids = new long[0];
		this.shuffleBackup = null;
		this.position = -1;
	}

	/**
	 * The given array itself becomes ids, so its length is the new size and the caller shares it.
	 * null changes nothing, and position is kept.
	 */
	public void setQueue(long[] queue)
	{
		if (queue != null)
		{
			this.ids = queue;
			this.size = queue.length;
			this.shuffleBackup = null;
		}
	}
	
	public void setQueueFromStart(long[] queue)
	{
		if (queue != null)
		{
			this.ids = queue;
			this.size = queue.length;
			this.shuffleBackup = null;
			this.position = 0;
		}
	}

	public int getSize()
	{
		if (this.ids == null)
		{
			this.size = 0;
		}
		return this.size;
	}

	/**
	 * Shifts the tail right by addLen, then copies the new ids into the gap. Example: A,B,C with
	 * X,Y inserted at 1 gives A,X,Y,B,C; an index past the end appends.
	 */
	void insertAt(long[] queue, int at, int shuffleMode)
	{
		if (queue != null)
		{
			int addLen = queue.length;
			if (at < 0)
			{
				at = this.size = 0;
			}
			this.ensureCapacity(this.size + addLen, shuffleMode);
			if (at > this.size)
			{
				at = this.size;
			}
			for (int i = this.size - 1; i >= at; i--)
			{
				this.ids[i + addLen] = this.ids[i];
			}
			for (int i = 0; i < addLen; i++)
			{
				this.ids[at + i] = queue[i];
			}
			this.size += addLen;
			
			if (shuffleMode != 0 && this.shuffleBackup != null)
			{
				// size has already grown, so size - addLen - 1 is the old last index; the backup
				// gets the same ids at the same index.
				for (int i = this.size - addLen - 1; i >= at; i--)
				{
					this.shuffleBackup[i + addLen] = this.shuffleBackup[i];
				}
				for (int i = 0; i < addLen; i++)
				{
					this.shuffleBackup[at + i] = queue[i];
				}
			}
		}
	}

	/**
	 * Grows to twice the requested capacity and copies the whole old array: asking for 5 with
	 * length 4 gives length 10. The backup grows only for a non-zero shuffleMode.
	 */
	private void ensureCapacity(int capacity, int shuffleMode)
	{
		if (this.ids == null || capacity > this.ids.length)
		{
			long[] newIds = new long[capacity * 2];
			int cp_len;
			if (this.ids == null)
			{
				cp_len = this.size;
			}
			else
			{
				cp_len = this.ids.length;
			}
			if (this.ids != null)
			{
				System.arraycopy(this.ids, 0, newIds, 0, cp_len);
			}
			this.ids = newIds;
		}
		
		if (shuffleMode != 0)
		{
			if (this.shuffleBackup == null || capacity > this.shuffleBackup.length)
			{
				long[] newShuffleBackup = new long[capacity * 2];
				int cp_len;
				if (this.shuffleBackup == null)
				{
					cp_len = this.size;
				}
				else
				{
					cp_len = this.shuffleBackup.length;
				}
				if (this.shuffleBackup != null)
				{
					for (int i = 0; i < cp_len; i++)
					{
						newShuffleBackup[i] = this.shuffleBackup[i];
					}
				}
				this.shuffleBackup = newShuffleBackup;
			}
		}
	}
	
	/**
	 * Removes first..last from shuffleBackup only, leaving size and position alone. offset is how
	 * many more entries the backup holds than size: removeAt passes 1 because removeRange has
	 * already shrunk size, so with size now 4 and j = 2, backup entries 3 and 4 move to 2 and 3.
	 * Returns 0 without a backup.
	 */
	public int removeShuffledRange(int first, int last, int offset)
	{
		int numshuffledremoved = 0;
		synchronized (this)
		{
			if (last >= first)
			{
				if (first < 0)
				{
					first = 0;
				}
				if (last >= this.size + offset)
				{
					last = this.size - 1 + offset;
				}
				final int totalAffected = this.size - last - 1 + offset;
				if (this.shuffleBackup == null)
				{
					return 0;
				}
				else
				{
					for (int i = 0; i < totalAffected; i++)
					{
						this.shuffleBackup[first + i] = this.shuffleBackup[last + 1 + i];
					}
					numshuffledremoved = last - first + 1;
				}
			}
		}
		return numshuffledremoved;
	}
	
	/**
	 * Clamps the range, then closes the gap. A current item inside the range moves to first, and
	 * one after it shifts back by the count: size 6, position 4, removing 1..2 leaves position 2
	 * and size 4.
	 */
	public int removeRange(int first, int last)
	{
		int numremoved = 0;
		synchronized (this)
		{
			if (last >= first)
			{
				if (first < 0)
				{
					first = 0;
				}
				if (last >= this.size)
				{
					last = this.size - 1;
				}
				if (first <= this.position && this.position <= last)
				{
					this.position = first;
				}
				else if (this.position > last)
				{
					this.position -= last - first + 1;
				}
				final int totalAffected = this.size - last - 1;
				for (int i = 0; i < totalAffected; i++)
				{
					this.ids[first + i] = this.ids[last + 1 + i];
				}
				this.size -= last - first + 1;
				numremoved = last - first + 1;
				
			}
		}
		return numremoved;
	}
	
	/*
	 * Mode 1 keeps the original order in shuffleBackup and shuffles ids;
	 * any other mode restores the original order.
	 */
	public void setShuffleMode(boolean keepCurrentSongFirst, int shufflemode)
	{
		if (shufflemode == 1)
		{
			if (this.size == 0 || this.ids == null)
			{
				return;
			}
			int cap = 0;
			if (this.size < this.ids.length)
			{
				cap = this.size;
			}
			else
			{
				cap = this.ids.length;
			}
			if (this.shuffleBackup == null)
			{
				this.shuffleBackup = new long[cap];
			}
			System.arraycopy(this.ids, 0, this.shuffleBackup, 0, cap);
			final long[] array = this.ids;
			if (this.random == null)
			{
				this.random = new Random();
			}
			int length = cap;
			while (length > 1)
			{
				// Fisher–Yates shuffle: after the decrement, length is the slot being filled, and
				// nextInt picks a partner from 0 to that slot inclusive.
				swap(array, --length, this.random.nextInt(length + 1));
			}
			
			if (keepCurrentSongFirst)
			{
				// Move current song Id to front of shuffled playlist
				for (int i = 0; i < cap; i++)
				{
					// position still indexes the unshuffled order, so the backup gives the current
					// id. The first equal id in ids is swapped to 0, so with duplicate ids the
					// first match wins.
					if (this.ids[i] == this.shuffleBackup[getPosition()])
					{
						swap(this.ids, i, 0);
						this.position = 0;
						return;
					}
				}
			}
		}
		else
		{
			// Looks up the current id in the backup to turn the shuffled position into its
			// unshuffled index, then copies the backup over ids and drops it.
			final int cap = this.size;
			if (this.shuffleBackup == null || this.ids == null || cap == 0 || this.shuffleBackup.length == 0)
			{
				return;
			}
			// retrieve current song Id position in normal play
			for (int i = 0; i < cap; i++)
			{
				if (this.shuffleBackup[i] == this.ids[getPosition()])
				{
					this.position = i;
					break;
				}
			}
			System.arraycopy(this.shuffleBackup, 0, this.ids, 0, cap);
			this.shuffleBackup = null;
		}
	}
	
	public int getPosition()
	{
		synchronized (this)
		{
			if (this.getSize() == 0)
			{
				return -1;
			}
			else
			{
				if (this.position < 0)
				{
					this.position = 0;
				}
				else if (this.position >= this.getSize())
				{
					this.position = this.getSize() - 1;
				}
				return this.position;
			}
		}
	}
	
	private static void swap(long[] arr, int i, int j)
	{
		final long temp = arr[i];
		arr[i] = arr[j];
		arr[j] = temp;
	}

	public void setPosition(int position)
	{
		if (position < 0)
		{
			position = 0;
		}
		this.position = position >= this.size ? this.size - 1 : position;
	}

	/**
	 * Moves one id and shifts those in between, and position follows the moved id or shifts one
	 * step. Example: A,B,C,D moving 1 to 3 gives A,C,D,B, and position 2 becomes 1. Indexes past
	 * the end are clamped to the last one.
	 */
	public int moveItem(int from, int to)
	{
		synchronized (this)
		{
			if (from >= this.size)
			{
				from = this.size - 1;
			}
			if (to >= this.size)
			{
				to = this.size - 1;
			}

			if (from < to)
			{
				final long movedId = this.ids[from];
				for (int i = from; i < to; i++)
				{
					this.ids[i] = this.ids[i + 1];
				}
				this.ids[to] = movedId;
				if (this.position == from)
				{
					this.position = to;
				}
				else if (this.position >= from && this.position <= to)
				{
					this.position--;
				}
			}
			else if (to < from)
			{
				final long movedId = this.ids[from];
				for (int i = from; i > to; i--)
				{
					this.ids[i] = this.ids[i - 1];
				}
				this.ids[to] = movedId;
				if (this.position == from)
				{
					this.position = to;
				}
				else if (this.position >= to && this.position <= from)
				{
					this.position++;
				}
			}
		}
		return this.position;
	}

	/**
	 * Reuses the existing arrays, so capacity and any backup stay; setSingleTrack instead replaces
	 * ids with a new one-entry array.
	 */
	public void setSingleItem(long id, int shuffleMode)
	{
		this.ensureCapacity(1, shuffleMode);
		this.size = 1;
		this.ids[0] = id;
		this.position = 0;
	}

	public void setSingleTrack(long id)
	{
		this.size = 1;
		this.ids = new long[1];
		this.ids[0] = id;
		this.position = 0;
	}

	/**
	 * The saved queue is read only when the saved cardid matches, or when none was saved. Returns
	 * the stored string's length, or 0 when nothing was read; curpos is taken unchecked.
	 */
	public int restoreState(SharedPreferences preferences, int cardid)
	{
		String q = null;

		int id = cardid;
		if (preferences.contains("cardid"))
		{
			id = preferences.getInt("cardid", ~cardid);
		}
		if (id == cardid)
		{
			q = preferences.getString("queue", "");
		}

		int qlen = q != null ? q.length() : 0;
		this.ensureCapacity(preferences.getInt("length", 0) + 1, 0);
		if (qlen > 1)
		{
			// ids are stored as reversed hex digits, each terminated by ';'
			int shift = 0;
			int n = 0;
			int count = 0;
			for (int i = 0; i < qlen; i++)
			{
				char c = q.charAt(i);
				if (c == ';')
				{
					this.ensureCapacity(count + 1, 0);
					this.ids[count] = n;
					n = shift = 0;
					count++;
				}
				else
				{
					if (c >= '0' && c <= '9')
					{
						// Each digit adds its value shifted 4 bits further left: "a1;" gives 10 +
						// (1 << 4) = 26.
						n += (c - '0') << shift;
					}
					else if (c >= 'a' && c <= 'f')
					{
						n += 10 + (c - 'a') << shift;
					}
					else
					{
						// bogus playlist data
						count = 0;
						break;
					}
					shift += 4;
				}
			}
			this.size = count;
			this.position = preferences.getInt("curpos", 0);
		}

		return qlen;
	}

	/**
	 * Writes each id as hex digits, lowest first, ended by ';', so 26 becomes "a1;". Negative ids
	 * are left out, and nothing is written for an empty queue.
	 */
	public void saveState(SharedPreferences.Editor ed)
	{
		if (this.getSize() > 0)
		{
			StringBuilder sb = new StringBuilder();
			final int size = this.getSize();
			for (int i = 0; i < size; i++)
			{
				long val = this.ids[i];
				if (val >= 0)
				{
					if (val == 0)
					{
						sb.append("0;");
					}
					else
					{
						while (val != 0)
						{
							int digit = (int) (val & 0xf);
							val >>>= 4;
							sb.append(HEX_DIGITS[digit]);
						}
						sb.append(";");
					}
				}
			}
			ed.putString("queue", sb.toString());
			ed.putInt("length", this.size);
			ed.putInt("curpos", this.position);
		}
	}

	public void clear()
	{
		this.position = this.size = 0;
	}

	public long getCurrentId()
	{
		// -1 for an empty queue; a position past the end counts as the last entry, as in
		// getPosition.
		final int current = getPosition();
		return this.ids == null || current < 0 ? -1 : this.ids[current];
	}

	/**
	 * Removes the first entry holding id, or every one when all is set, from the play order and
	 * from the unshuffled backup. Returns how many entries were removed.
	 */
	public int removeId(long id, boolean all)
	{
		int removed = 0;
		for (int i = 0; i < this.size; i++)
		{
			if (this.ids[i] == id)
			{
				removed += removeAt(i);
				i--;
				if (!all)
				{
					break;
				}
			}
		}
		return removed;
	}

	/**
	 * Removes the entry at index from the play order, and one entry of its id from the unshuffled
	 * backup. Returns how many entries were removed (0 for an index out of range).
	 */
	public int removeAt(int index)
	{
		if (index < 0 || index >= this.size)
		{
			return 0;
		}
		final long id = this.ids[index];
		final int removed = removeRange(index, index);
		if (this.shuffleBackup != null)
		{
			// removeRange has already reduced size, and the backup still holds one more entry,
			// hence j <= size.
			for (int j = 0; j <= this.size && j < this.shuffleBackup.length; j++)
			{
				if (this.shuffleBackup[j] == id)
				{
					removeShuffledRange(j, j, 1);
					break;
				}
			}
		}
		return removed;
	}

	public long[] getIdsCopy()
	{

		final long[] copy = new long[this.size];
		System.arraycopy(this.ids, 0, copy, 0, this.size);
		return copy;
	}

	public long[] getIdsArray()
	{
		return this.ids;
	}

	public long[] getShuffleArray()
	{
		return this.shuffleBackup;
	}

	public boolean isPositionInRange(int start, int end)
	{
		return start <= this.position && this.position <= end;
	}

	public void previous()
	{
		--this.position;
		if (this.position < 0)
		{
			this.position = this.getSize() - 1;
		}
	}

	/**
	 * No wrap here: position can reach size, which advanceForRepeat settles.
	 */
	public void next()
	{
		this.position++;
	}

	public int getRawPosition()
	{
		return this.position;
	}

	/**
	 * Mode 2 keeps position, only raising a negative one to 0. Otherwise, once position equals
	 * size, mode 1 wraps to 0 and any other mode steps back to the last item and returns false:
	 * size 5 at position 5 ends at 4.
	 */
	public boolean advanceForRepeat(int repeatmode)
	{
		boolean canContinue = true;
		if (repeatmode == 2)
		{
			if (this.position < 0) {
				this.position = 0;
			}
			canContinue = true;
		}
		else if (this.getSize() == this.position)
		{
			if (repeatmode == 1)
			{
				this.position = 0;
				canContinue = true;
			}
			else
			{
				this.position--;
				canContinue = false;
			}
		}
		return canContinue;
	}

	public String getPositionLabel(boolean showTotal)
	{
		// Uses the unclamped position, one-based: position 2 of 7 gives "3/7".
		return showTotal ? (this.position + 1) + "/" + this.size : "";
	}

}
