package com.rsa.asn1;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class implements the GENERALIZED TIME Tag.
 * The data is represented by a Date object.
 */
public class GenTimeContainer extends ASN1Container
{

    /**
     * The Date representation of the value.
     */
    public Date theTime;

    /**
     * Two-digit years below this value are read as 20xx and the rest as 19xx. With 50, a year of
     * 49 gives 2049 and a year of 50 gives 1950.
     */
    protected int y2kCutoff = 50;

    /**
     * Initializes a new GENERAL TIME value from a Date.
     * @param special An encoded value that represents special
     * container characteristics.
     * @param dataPresent If <b>true</b>, this container will have 
     * data present.
     * If <b>false</b>, this container will not have data present.
     * @param optionalTag The value of the optional tag.
     * @param time The value of this value as a Date.
     */
    public GenTimeContainer(int special, boolean dataPresent, int optionalTag,
			    Date time)
    {
	super(special, dataPresent, optionalTag, ASN1.GEN_TIME);
	// A null time leaves the container without data, as in a blank copy that decoding fills later.
	if (time == null) return;
	theTime = time;
	// Fields are taken in GMT because createTimeArray always ends the value with 'Z'.
	Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	calendar.setTime(theTime);
	data = createTimeArray(calendar, 4, true);	
	dataOffset = 0;
	dataLen = data.length;
	state |= 0x20000;
    }

    protected GenTimeContainer(int special, boolean dataPresent,
			       int optionalTag, int containerType)
    {
	super(special, dataPresent, optionalTag, containerType);
    }

    protected void setY2KCutoff(int y2kCutoff)
    {
	// Values outside 0 to 99 are ignored and the previous cutoff stays.
	if((y2kCutoff >= 0) && (y2kCutoff < 100)){
	    this.y2kCutoff = y2kCutoff;
	}
    }

    /**
     * Sets this type of ASN1Container to an empty entry.
     */
    void setEntryEmpty()
    {
	super.setEntryEmpty();
	// Dropped so that a reused container does not report the previous date.
	theTime = null;
    }

    /**
     * Decodes the data and, once all of it is present, creates the
     * date using a four digit year.
     */
    int berDecodeUpdate(ASN1Template template, int index, byte[] data,
			int offset, int len) throws ASN_Exception
    {
	int retVal = super.berDecodeUpdate(template, index, data, offset, len);
	if((state & 0x2000000) != 0){
	    createDate(4);
	}
	return retVal;
    }

    /**
     * Decodes the data and, once all of it is present, creates the
     * date using a year of yearLen digits.
     */
    int berDecodeUpdate(ASN1Template template, int index, byte[] data,
			int offset, int len, int yearLen) throws ASN_Exception
    {
	int retVal = super.berDecodeUpdate(template, index, data, offset, len);
	// yearLen comes from the caller, e.g. 2 for a two-digit year that is mapped through y2kCutoff.
	if((state & 0x2000000) != 0){
	    createDate(yearLen);
	}
	return retVal;
    }

    /**
     * This function creates the date out of the encoded data
     * when decoding.
     */
    protected void createDate(int yearLen) throws ASN_Exception
    {
	if(data == null) return;
	int offset = dataOffset;
	int len = dataLen;
	int month, day, hour, minute, second, milli = 0;
	int minuteOffset = 0, hourOffset = 0;
	boolean isUtc = false, isMinus = false;
	Calendar c;

	// Year, month, day, hour, minute and second must all be digits. That is yearLen plus 10
	// characters, so 14 for a four-digit year. Only the digits are checked here, not the range of
	// each field.
	checkDigits(offset, yearLen + 10, len);

	int year = getValueFromArray(offset, yearLen);
	offset += yearLen;
	len -= yearLen;

	// A year under 100 is mapped through y2kCutoff. With the default of 50, 07 becomes 2007 and 73
	// becomes 1973.
	if(year < 100){
	    if (year < y2kCutoff) {
		year += 100;
	    }
	    year += 1900;
	}

	month = getValueFromArray(offset, 2);
	offset += 2;
	len -= 2;

	day = getValueFromArray(offset, 2);
	offset += 2;
	len -= 2;

	hour = getValueFromArray(offset, 2);
	offset += 2;
	len -= 2;

	minute = getValueFromArray(offset, 2);
	offset += 2;
	len -= 2;

	second = getValueFromArray(offset, 2);
	offset += 2;
	len -= 2;

	// Only the first fraction digit is read, as tenths of a second, so ".5" becomes 500 ms; the
	// digits after it are passed over.
	if(len > 0 && data[offset] == '.'){
	    checkDigits(offset + 1, 1, len - 1);
	    milli = getValueFromArray(offset + 1, 1);
	    offset += 2;
	    len -= 2;
	    while(len > 0 && data[offset] >= '0' && data[offset] <= '9'){
		offset++;
		len--;
	    }
	}

	// The offset says how far local time is ahead of UTC, so it is subtracted. For '+' the signs
	// are flipped, which turns the additions below into subtractions: "1230+0200" becomes 10:30
	// UTC.
	if(len > 0 && (data[offset] == '+' || data[offset] == '-')){
	    isMinus = (data[offset] == '-');
	    offset++;
	    len--;

	    checkDigits(offset, 4, len);

	    hourOffset = getValueFromArray(offset, 2);
	    if(!isMinus){
		hourOffset = -hourOffset;
	    }
	    offset += 2;
	    len -= 2;

	    minuteOffset = getValueFromArray(offset, 2);
	    if(!isMinus){
		minuteOffset = -minuteOffset;
	    }
	    offset += 2;
	    len -= 2;
	    isUtc = true;

	    // Minute and hour are carried by hand. The day may end up 0 or past the end of the month,
	    // and the lenient Calendar rolls it over.
	    minute += minuteOffset;
	    if(minute > 60){
		hour++;
		minute -= 60;
	    }
	    if(minute < 0){
		hour--;
		minute += 60;
	    }
	    
	    hour += hourOffset;
	    if(hour >= 24){
		day++;
		hour -= 24;
	    }
	    if(hour < 0){
		day--;
		hour += 24;
	    }
	}

	// Without 'Z' or an offset, the time is read in the default time zone.
	if(len > 0){
	    if(data[offset] == 'Z'){
		isUtc = true;
	    }
	}

	if(isUtc){
	    c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	}else{
	    c = Calendar.getInstance();
	}

	// getInstance starts from the current time, so every field down to milliseconds is set to
	// leave none of it behind.
	c.set(Calendar.YEAR, year);
	// Calendar months count from 0.
	c.set(Calendar.MONTH, month-1);
	c.set(Calendar.DATE, day);
	c.set(Calendar.HOUR_OF_DAY, hour);
	c.set(Calendar.MINUTE, minute);
	c.set(Calendar.SECOND, second);
	c.set(Calendar.MILLISECOND, milli*100);
	theTime = c.getTime();
    }

    private void checkDigits(int startPos, int count, int available)
	throws ASN_Exception
    {
	// Bounds are checked before any byte is read, so short input gives ASN_Exception rather than
	// an index error.
	if(count < 0 || count > available || startPos < 0 ||
	   startPos + count > data.length){
	    throw new ASN_Exception("Invalid time encoding.");
	}
	for(int i = startPos; i < startPos + count; i++){
	    if(data[i] < '0' || data[i] > '9'){
		throw new ASN_Exception("Invalid time encoding.");
	    }
	}
    }

    /**
     * A util function for handling parts of Date data, assume numbers 0-9.
     * @param startPos the position in the data to start.
     * @param length the number of digits to read.
     * @return the decimal value of the digits.
     */
    protected int getValueFromArray(int startPos, int length)
    {
	int out = 0;
	int offsetAmount = 1;

	// Digits are read from the right. For example, "073" gives 3 + 7*10 + 0*100 = 73. Callers run
	// checkDigits first.
	for(int i = startPos + length - 1; i >= startPos; i--){
	    /* assume that the amounts will be between 0 and 9 */
	    out += ((data[i] - '0') * offsetAmount);
	    offsetAmount *= 10;
	}

	return out;   
    }

    /**
     * Main function for creating the data in the format
     * (ASCII) YYMMDDHHMMSS[.S]Z from the Calendar, with the year
     * written in yearLen digits.
     * @param c the calendar we're working with.
     * @param yearLen the number of digits of the year
     * @param useMillis should we use milli seconds or not?
     * @return the byte[] data suitable for use in this container
     */
    protected static byte[] createTimeArray(Calendar c, int yearLen, 
					    boolean useMillis) 
    {
	// Ten digits for month through second plus the 'Z' make 11. The fraction adds '.' and one
	// digit, so a four-digit year gives 17 bytes.
	int fillAmount = 11 + yearLen;
	int offset = 0;
	
	if(useMillis){
	    fillAmount += 2;
	}

	byte[] out = new byte[fillAmount];
	
	offset += setValueInArray(c.get(Calendar.YEAR), 
				  yearLen, out, offset);
	offset += setValueInArray(c.get(Calendar.MONTH) + 1, 
				  2, out, offset);
	offset += setValueInArray(c.get(Calendar.DAY_OF_MONTH), 
				  2, out, offset);
	offset += setValueInArray(c.get(Calendar.HOUR_OF_DAY), 
				  2, out, offset);
	offset += setValueInArray(c.get(Calendar.MINUTE), 
				  2, out, offset);
	offset += setValueInArray(c.get(Calendar.SECOND), 
				  2, out, offset);

	if (useMillis) {
	    out[offset++] = '.';
	    // Only tenths are kept, so 987 ms writes 9.
	    int milli = c.get(Calendar.MILLISECOND) / 100;
	    /* if zero don't print out anything.*/
	    if(milli != 0){
		offset += setValueInArray(milli, 1, out, offset);
	    }else{
		// A zero tenth is not written. The '.' is withdrawn and the array shrinks by 2 so that
		// 'Z' lands last: 17 bytes become 15 for a four-digit year. The copy keeps everything
		// before the '.'.
		offset--;
		byte[] tempOut = new byte[out.length - 2];
		System.arraycopy(out, 0, tempOut, 0, out.length - 3);
		out = new byte[out.length - 2];
		System.arraycopy(tempOut, 0, out, 0, tempOut.length);
	    }
	}

	// 'Z' is always appended, so the Calendar passed in should be in GMT.
	out[offset] = 'Z';
	
	return out;
    }

    /**
     * Writes the lowest length decimal digits of value as ASCII
     * into dest.
     * @param value the value to write.
     * @param length the number of digits to write.
     * @param dest the buffer to write to.
     * @param offset the position in dest to start at.
     * @return the number of bytes written.
     */
    protected static int setValueInArray(int value, int length, 
					 byte[] dest, int offset)
    {
	// divisor becomes 10^length. A wider value keeps only its low digits, so 12345 with length 2
	// writes "45".
	int divisor = 1;

	for(int i = 1; i <= length; i++){
	    divisor *= 10;
	}

	/* drop the digits that do not fit in length */
	value -= (value / divisor) * divisor;
	divisor /= 10;

	for(int i = 0; i < length; i++){
	    int digit = value / divisor;
	    value -= digit * divisor;
	    dest[offset] = (byte)(digit + '0');
	    divisor /= 10;
	    offset++;
	}

	return length;
    }

    
    /**
     * Check whether the type of this container and cont
     * are the same.
     * @param cont the container to check
     * @return true if the types are the same
     *    false otherwise.
     */
    public boolean sameType(ASN1Container cont)
    {
	// Subclass instances match too.
	if(cont instanceof GenTimeContainer){
	    return true;
	}else{
	    return false;
	}
    }

    /**
     * Gets a blank version of this container entry, should
     * be the same type.
     */
    public ASN1Container getBlankCopy()
    {
	return new GenTimeContainer(special, true, optionTag, null);
    }

}
