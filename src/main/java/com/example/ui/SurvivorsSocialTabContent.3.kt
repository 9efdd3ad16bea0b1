package com.example.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class MessageData(val text: String, val isMe: Boolean, val sender: String, val timestamp: String)

// Form fields for a new group: name, tag, members, description, Discord link and the recruiting switch.
@Composable
fun SocialTabContentBody(
    name: String, onNameChange: (String) -> Unit,
    tag: String, onTagChange: (String) -> Unit,
    members: String, onMembersChange: (String) -> Unit,
    desc: String, onDescChange: (String) -> Unit,
    discord: String, onDiscordChange: (String) -> Unit,
    isRecruiting: Boolean, onRecruitingChange: (Boolean) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        OutlinedTextField(value = name, onValueChange = onNameChange, modifier = Modifier.fillMaxWidth(), label = { Text("اسم المجموعة*") }, singleLine = true)
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both fields use weight(1f), so tag and members split the row width equally.
            OutlinedTextField(value = tag, onValueChange = onTagChange, modifier = Modifier.weight(1f), label = { Text("علامة*") }, singleLine = true)
            // The Number keyboard type only picks the soft keyboard. The value stays a String that
            // may hold non-digits, and the button checks it only for blankness.
            OutlinedTextField(value = members, onValueChange = onMembersChange, modifier = Modifier.weight(1f), label = { Text("الأعضاء*") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
        }
        OutlinedTextField(value = desc, onValueChange = onDescChange, modifier = Modifier.fillMaxWidth(), label = { Text("الوصف القصير") }, singleLine = false)
        OutlinedTextField(value = discord, onValueChange = onDiscordChange, modifier = Modifier.fillMaxWidth(), label = { Text("رابط ديسكورد") }, singleLine = true)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            Text(text = "مفتوح للانضمام")
            Switch(checked = isRecruiting, onCheckedChange = onRecruitingChange)
        }
    }
}

/**
 * The sheet holds no state of its own. Every value comes in from the caller and every change goes
 * back out through the callbacks. Dismissing the sheet calls onCancel.
 */
@Composable
fun SocialTabContent(
    name: String, onNameChange: (String) -> Unit,
    tag: String, onTagChange: (String) -> Unit,
    members: String, onMembersChange: (String) -> Unit,
    desc: String, onDescChange: (String) -> Unit,
    discord: String, onDiscordChange: (String) -> Unit,
    isRecruiting: Boolean, onRecruitingChange: (Boolean) -> Unit,
    onCreateClick: () -> Unit,
    onCancel: () -> Unit
) {
    DraggableBottomSheet(
        title = "تأسيس مجموعة جديدة",
        onDismiss = onCancel
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            SocialTabContentBody(
                name = name, onNameChange = onNameChange,
                tag = tag, onTagChange = onTagChange,
                members = members, onMembersChange = onMembersChange,
                desc = desc, onDescChange = onDescChange,
                discord = discord, onDiscordChange = onDiscordChange,
                isRecruiting = isRecruiting, onRecruitingChange = onRecruitingChange
            )

            // The context is read here in composable scope because the onClick lambda is not
            // composable and cannot read LocalContext itself.
            val context = androidx.compose.ui.platform.LocalContext.current
            // Only the first blank field among name, tag and members gets a toast, so a form
            // missing all three reports the name first. Whitespace-only input counts as blank.
            // onCreateClick runs only when all three have text. Description and Discord link are
            // optional and never checked.
            Button(
                onClick = {
                    if (name.isBlank()) {
                        android.widget.Toast.makeText(context, "يرجى إدخال اسم المجموعة", android.widget.Toast.LENGTH_SHORT).show()
                    } else if (tag.isBlank()) {
                        android.widget.Toast.makeText(context, "يرجى إدخال العلامة (اختصار)", android.widget.Toast.LENGTH_SHORT).show()
                    } else if (members.isBlank()) {
                        android.widget.Toast.makeText(context, "يرجى إدخال عدد الأعضاء", android.widget.Toast.LENGTH_SHORT).show()
                    } else {
                        onCreateClick()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
                shape = RoundedCornerShape(30),
                contentPadding = PaddingValues(vertical = 16.dp)
            ) {
                Text("إنشاء المجموعة", fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
fun EmblemAvatar(overrideRes: Int, name: String, emblem: String, size: Dp, shape: Shape) {
    // A resource id of 0 means no override and falls back to the letter avatar. Any non-zero value
    // must be a drawable id, since painterResource loads it directly.
    if (overrideRes != 0) {
        Box(modifier = Modifier.size(size).clip(shape).background(Color(0xFF0F2A0F)), contentAlignment = Alignment.Center) {
            // The icon fills 80% of the box, for example 32dp inside a 40dp avatar. It is tinted
            // white whatever its own colours are, and it has no content description.
            Image(painter = painterResource(id = overrideRes), contentDescription = null, modifier = Modifier.size(size * 0.8f), colorFilter = ColorFilter.tint(Color.White), contentScale = ContentScale.Fit)
        }
    } else {
        LetterAvatar(name = name, emblem = emblem, size = size, shape = shape)
    }
}
