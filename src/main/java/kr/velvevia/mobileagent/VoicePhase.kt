/*
 * Lists the voice-input phases in declaration order, each pairing a Korean title with a hint
 * string for display.
 */
package kr.velvevia.mobileagent

enum class VoicePhase(
    val title: String,
    val hint: String,
) {
    PREPARING("마이크를 준비하고 있어요", "잠시만 기다려주세요. 준비되면 알려드릴게요."),
    LISTENING("토리가 듣고 있어요", "지금 말씀해주세요. 문장 사이에 쉬어도 괜찮아요."),
    SPEAKING("말소리를 듣고 있어요", "천천히 말씀해주세요. 아래에 인식한 내용이 나타나요."),
    PROCESSING("말씀을 확인하고 있어요", "잠시만 기다려주세요. 마이크가 다시 켜지면 이어서 말씀해주세요."),
    FINISHING("입력을 정리하고 있어요", "같은 문장에서 바로 수정할 수 있어요."),
}
