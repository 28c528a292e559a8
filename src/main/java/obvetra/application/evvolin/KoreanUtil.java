package obvetra.application.evvolin;

public class KoreanUtil {

	// 마지막 글자의 받침 유무에 따라 알맞은 조사를 붙인다
	public static String getComleteWordByJongsung(String word, String yesJongsung, String noJongsung){
		// The word must not be empty, since charAt(-1) throws.
		char c = word.charAt(word.length() -1);

		// 한글 완성형 글자가 아니면 조사를 붙이지 않고 그대로 반환
		if(c < '가' || c > '힣')
			return word;

		// 완성된 글자는 한글 시작 문자수를 빼면 0~위치가 나옴.
		c -= '가';

		// (받침이 있으면 1 ~ 27 / 받침이 없으면 0)
		boolean jongsung = c % 28 > 0;

		return word + (jongsung?yesJongsung:noJongsung);
	}
}
