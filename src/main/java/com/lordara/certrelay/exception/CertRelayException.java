package com.lordara.certrelay.exception;

import com.lordara.core.exception.IniSafeException;

/**
 * Error raised for certificate relay failures. errCode takes one of the ERR_ constants below:
 * remote failures use 1 to 13 and 26 to 29, and client failures use 14 to 25.
 */
public class CertRelayException extends IniSafeException {
	
	/**
	 * A fixed serial version keeps serialized instances readable after this class is rebuilt.
	 */
	private static final long serialVersionUID = 1667588489240802120L;
	
	//Remote System Error - 공인인증서 가져오기 실패 (블럭값이 비정상요청)
	public final static int ERR_01 = 1;
	
	//Remote System Error - 공인인증서 가져오기 실패 (사용자 인증 실패)
	public final static int ERR_02 = 2;
	
	//Remote System Error - 공인인증서 가져오기 실패 (사용자 인증코드 확인실패)
	public final static int ERR_03 = 3;
	
	//Remote System Error - 공인인증서 가져오기 실패 (Database 연결 실패)
	public final static int ERR_04 = 4;
	
	//Remote System Error - 공인인증서 가져오기 실패 (암호화 초기화 오류)
	public final static int ERR_05 = 5;
	
	//Remote System Error - 공인인증서 가져오기 실패 (블럭값 생성 실패)
	public final static int ERR_06 = 6;
	
	//Remote System Error - 공인인증서 가져오기 실패 (드라이버 실행 실패)
	public final static int ERR_07 = 7;
	
	//Remote System Error - 공인인증서 가져오기 실패 (공인인증서 BASE64 변환 실패)
	public final static int ERR_08 = 8;
	
	//Remote System Error - 공인인증서 가져오기 실패 (파라메터 설정 오류)
	public final static int ERR_09 = 9;
	
	//Remote System Error - 공인인증서 가져오기 실패 (사용자 ID 조합 실패)
	public final static int ERR_10 = 10;
	
	//Remote System Error - 공인인증서 가져오기 실패 (사용자 STORE PASSWORD 조합 실패)
	public final static int ERR_11 = 11;
	
	//Remote System Error - 공인인증서 가져오기 실패 (블럭값이 비정상요청) 하이브리드 암호화 사용
	public final static int ERR_12 = 12;
	
	//Remote System Error - 공인인증서 가져오기 실패 (암호화 복호화 실패)
	public final static int ERR_13 = 13;
	
	//Client System Error - 공인인증서 가져오기 실패 (잘못된 드라이버 오류)
	public final static int ERR_14 = 14;
	
	//Client System Error - 다른 파일로 변경되었습니다.
	public final static int ERR_15 = 15;
	
	//Client System Error - 파일 또는 디렉토리를 변경할 수 없습니다.
	public final static int ERR_16 = 16;
	
	//Client System Error - 출력 장치가 꽉찼습니다.
	public final static int ERR_17 = 17;
	
	//Client System Error - 드라이버가 열려 있습니다.
	public final static int ERR_18 = 18;
	
	//Client System Error - 드라이브가 준비되지 않음
	public final static int ERR_19 = 19;
	
	//Client System Error - 파일이 존재하지 않습니다.
	public final static int ERR_20 = 20;
	
	//Client System Error - 경로가 없습니다.
	public final static int ERR_21 = 21;
	
	//Client System Error - 쓰기가 금지되었습니다.
	public final static int ERR_22 = 22;
	
	//Client System Error - 디바이스가 준비되지 않음
	public final static int ERR_23 = 23;
	
	//Client System Error - 장치에 I/O 오류가 발생하였습니다.
	public final static int ERR_24 = 24;
	
	//Client System Error - 잘못된 함수
	public final static int ERR_25 = 25;
	
	//Remote System Error - 공인인증서 저장하기 실패 (블럭값이 비정상요청)
	public final static int ERR_26 = 26;
	
	//Remote System Error - 공인인증서 저장하기 실패 (사용자 인증 실패)
	public final static int ERR_27 = 27;
	
	//Remote System Error - 공인인증서 저장하기 실패 (사용자 인증코드 확인실패)
	public final static int ERR_28 = 28;
	
	//Remote System Error - 공인인증서 저장하기 실패 (복호화 초기화 오류)
	public final static int ERR_29 = 29;
		
	/**
	 * Passes the code and text straight to IniSafeException.
	 */
	public CertRelayException(int errCode, String errMsg) {
		super(errCode, errMsg);
	}
	
	/**
	 * Wraps the cause with a code only and sets no message text here.
	 */
	public CertRelayException(Exception e, int errCode) {
		super(e, errCode);
	}
	
	/**
	 * Wraps the cause with both a code and a message text.
	 */
	public CertRelayException(Exception e, int errCode, String errMsg) {
		super(e, errCode, errMsg);
	}

}
