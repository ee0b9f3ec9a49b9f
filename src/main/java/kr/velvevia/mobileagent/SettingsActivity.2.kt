package kr.velvevia.mobileagent

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/**
 * 권한 상태 행 — 권한 하나의 라벨 + 상태 문구 + chevron.
 */
@Composable
private fun PermissionRow(label: String, state: String, onClick: () -> Unit) {
    // 행 전체를 단일 TalkBack 요소로 병합 ("라벨 설정") + 버튼 의미론.
    val setDescription: SemanticsPropertyReceiver.() -> Unit = remember(label) {
        { contentDescription = "$label 설정" }
    }
    // Padding comes after clickable and semantics, so the padded margin is part of the tap target
    // and the merged node. The description lambda is kept across recompositions and rebuilt only
    // when label changes.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true, properties = setDescription)
            .padding(horizontal = ToriSpace.xl, vertical = ToriSpace.md),
        horizontalArrangement = Arrangement.spacedBy(ToriSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all width left over after the chevron, so long labels
        // or states wrap instead of pushing the icon off the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(ToriSpace.xs)) {
            Text(label, style = MaterialTheme.typography.titleSmall)
            Text(state, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // 행 자체에 병합 contentDescription 이 있어 이 장식 chevron 은 설명 없음(null).
        Icon(painterResource(R.drawable.ic_chevron), contentDescription = null, modifier = Modifier.size(ToriSpace.icon), tint = MaterialTheme.colorScheme.primary)
    }
}
