/*
 * A Compose settings section that shows the extra accounts loaded from AccountsStore and lets the
 * user add, edit or delete them through a dialog. AccountsSection owns the state: a snapshot list
 * that mirrors the store, and a nullable draft whose presence makes AccountDialog appear. The
 * dialog keeps its own field state and hands a copied Account back through onSave, or calls
 * onDelete or onDismiss. Each of these three callbacks clears the draft, and save and delete also
 * write the whole list back to the store.
 */
package com.cyvivan.poster.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvivan.poster.data.Account
import com.cyvivan.poster.data.AccountsStore

/** Extra Pages (with their Instagram accounts) that posts also go to; edits are saved to
 *  [AccountsStore]. */
@Composable
fun AccountsSection() {
    val ctx = LocalContext.current
    // The store is remembered so it is built once per composition. The list is filled from
    // store.accounts() only on first composition; after that, edits change the list and are then
    // saved.
    val store = remember { AccountsStore(ctx) }
    val accounts = remember { mutableStateListOf<Account>().apply { addAll(store.accounts()) } }
    // A null draft means no dialog is shown. isNew tells add from edit, because both use the same
    // dialog.
    val draft = remember { mutableStateOf<Account?>(null) }
    val isNew = remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Text("Extra accounts", fontWeight = FontWeight.Bold)
                Text("${accounts.size} more Page(s) — posts go to these too", fontSize = 12.sp)
            }
            // Add starts a blank Account with a fresh id from store.newId(). Nothing is stored
            // until the dialog's Save runs.
            Button(onClick = {
                draft.value = Account(store.newId(), "", "", "", "")
                isNew.value = true
            }) { Text("Add") }
        }
        for (acct in accounts) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(acct.label)
                    TextButton(onClick = {
                        draft.value = acct
                        isNew.value = false
                    }) { Text("Edit") }
                }
            }
        }
    }
    val current = draft.value
    if (current != null) {
        // The onSave lambda is keyed only on store, so it can outlive a mode change. It therefore
        // reads isNew.value when called instead of capturing a Boolean. The accounts and draft
        // state objects it captures stay the same across recompositions.
        val onSave = remember(store) {
            {
                updated: Account ->
                if (isNew.value) {
                    accounts += updated
                } else {
                    // An edit replaces the entry with the same id. If that id is gone,
                    // indexOfFirst gives -1 and nothing is replaced, but the list is still saved
                    // and the dialog still closes.
                    accounts.indexOfFirst { a -> a.id == updated.id }
                        .takeIf { idx -> idx >= 0 }
                        ?.let { idx -> accounts[idx] = updated }
                }
                // The state list is copied to a plain List before it is passed to the store.
                store.save(accounts.toList())
                draft.value = null
            }
        }
        // This lambda is keyed on current because it deletes by current.id. For example, moving
        // from editing account A to account B rebuilds it, so B, not A, would be removed.
        val onDelete = remember(current, store) {
            {
                accounts.indexOfFirst { a -> a.id == current.id }
                    .takeIf { idx -> idx >= 0 }
                    ?.let { idx -> accounts.removeAt(idx) }
                store.save(accounts.toList())
                draft.value = null
            }
        }
        val onDismiss = remember { { draft.value = null } }
        AccountDialog(current, isNew.value, onSave, onDelete, onDismiss)
    }
}

@Composable
private fun AccountDialog(
    acct: Account,
    isNew: Boolean,
    onSave: (Account) -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit
) {
    // These unkeyed remembers take their values from acct once, when the dialog enters
    // composition. Typing changes only this local state until Save builds a copy.
    val label = remember { mutableStateOf(acct.label) }
    val pageId = remember { mutableStateOf(acct.pageId) }
    val pageToken = remember { mutableStateOf(acct.pageToken) }
    val igUserId = remember { mutableStateOf(acct.igUserId) }
    // Save is enabled only when Page ID and token are non-blank. For example, pageId "123" with
    // token "   " keeps it disabled. Label and Instagram user ID may stay empty.
    val canSave = pageId.value.isNotBlank() && pageToken.value.isNotBlank()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(
                        acct.copy(
                            label = label.value,
                            pageId = pageId.value,
                            pageToken = pageToken.value,
                            igUserId = igUserId.value
                        )
                    )
                },
                enabled = canSave
            ) { Text("Save") }
        },
        dismissButton = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Delete is hidden for a new draft, since that account is not in the list yet.
                if (!isNew) {
                    TextButton(onClick = onDelete) { Text("Delete") }
                }
                TextButton(onClick = onDismiss) { Text("Cancel") }
            }
        },
        title = { Text(if (isNew) "Add account" else "Edit account") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = label.value,
                    onValueChange = { label.value = it },
                    label = { Text("Label") },
                    singleLine = true
                )
                OutlinedTextField(
                    value = pageId.value,
                    onValueChange = { pageId.value = it },
                    label = { Text("Page ID") },
                    singleLine = true
                )
                // The token is masked only on screen. The value kept and saved is the text exactly
                // as typed.
                OutlinedTextField(
                    value = pageToken.value,
                    onValueChange = { pageToken.value = it },
                    label = { Text("Page access token") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true
                )
                OutlinedTextField(
                    value = igUserId.value,
                    onValueChange = { igUserId.value = it },
                    label = { Text("Instagram user ID") },
                    singleLine = true
                )
            }
        }
    )
}
