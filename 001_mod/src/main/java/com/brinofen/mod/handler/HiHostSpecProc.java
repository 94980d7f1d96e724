/*
 * Writes a zero-padded length field into the message body. It counts the bytes other than 0x01 and
 * 0x02 and subtracts the start position. The count is left-padded to fillLength digits and
 * overwrites the bytes at fillPos, while all other bytes are copied unchanged.
 */
package com.brinofen.mod.handler;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;

import org.apache.commons.lang.StringUtils;

public class HiHostSpecProc implements IHandler,IServerInitListener {

	private Logger _log = null;
	private int _startPos = -1;
	private int _fillPos = -1;

	private int _fillLength = 6;

	public void process(HiMessageContext ctx) throws HiException {
		// Whichever position is left at -1 is derived from the other and stored in the field, so
		// the derived value persists across later calls. For example, fillPos 10 with the default
		// fillLength of 6 gives startPos 16.
		if (_startPos == -1) {
			_startPos = _fillPos + _fillLength;
		}
		if (_fillPos == -1) {
			_fillPos = _startPos - _fillLength;
		}
		
		HiByteBuffer buf = (HiByteBuffer) ctx.getCurrentMsg().getBody();
		byte[] tmp = buf.getBytes();
		int length = calc(tmp);
		// Both the start position and the end of the fill field must lie within the body, or the
		// call fails before anything is written.
		if(_startPos > tmp.length) {
			throw new HiException("startPos > data length");
		} else if(_fillPos+_fillLength > tmp.length) {
			throw new HiException("fillPos + fillLength > data length");
		}
		// 将起始位置之后的有效长度左补零写入填充位置
		int len = length - _startPos ;
		// Example from main: 26 bytes of '1' with fillPos 10 and startPos 16 give a count of 26, a
		// value of 10 and the text "000010", which is written to bytes 10 through 15.
		String lenStr = StringUtils.leftPad(String.valueOf(len),_fillLength,'0');
		byte[] filled = new byte[tmp.length];
		// The copies keep the bytes before fillPos and after the fill field exactly as they were.
		System.arraycopy(tmp,0,filled,0,_fillPos);
		System.arraycopy(lenStr.getBytes(),0,filled,_fillPos,_fillLength);
		System.arraycopy(tmp,_fillPos+_fillLength,
				filled,_fillPos+_fillLength,tmp.length - _fillPos - _fillLength);
		ctx.getCurrentMsg().setBody(new HiByteBuffer(filled));
	}

	// 统计除0x01、0x02以外的字节数
	private int calc(byte[] buf) {
		// The whole buffer is counted, so subtracting startPos gives the count past startPos only
		// when no 0x01 or 0x02 bytes occur before it.
		int length = 0;
		for(int i=0;i<buf.length;i++) {
			if(buf[i]!=1 && buf[i]!=2) {
				length++;
			}
		}
		return length;
	}
	public void setFillPos(int fillPos) {
		_fillPos = fillPos;
	}

	public int getFillPos() {
		return _fillPos;
	}

	public void setStartPos(int startPos) {
		_startPos = startPos;
	}

	public int getStartPos() {
		return _startPos;
	}

	public void setFillLength(int fillLength) {
		_fillLength = fillLength;
	}

	public int getFillLength() {
		return _fillLength;
	}
	
    public void serverInit(ServerEvent event) throws HiException {
        _log = event.getLog();
    }

    /**
     * Runs the handler once on the 26-byte sample used in the worked example and prints the
     * context.
     */
    public static void main(String[] args) throws HiException{
    	HiHostSpecProc proc = new HiHostSpecProc();
    	HiMessageContext ctx = new HiMessageContext();
    	HiMessage msg = new HiMessage("dd","dd1");
    	ctx.setCurrentMsg(msg);
    	HiByteBuffer buf = new HiByteBuffer(10);
    	String tmp = "11111111111111111111111111";
    	buf.append(tmp);
    	msg.setBody(buf);
    	proc.setFillPos(10);
    	proc.setStartPos(16);
    	proc.process(ctx);
    	System.out.println(ctx);
    	
    }
}
