/*
 * Modes of the log list: Normal browsing, or Delete with per-row delete buttons shown.
 */
package com.Zenritro.RopulseDM;

enum ActivityOptionsState {
    Normal,
    Delete
}
