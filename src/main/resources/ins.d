The squirrels leave the spawn generator one by one and walk on until a wall turns them round. Lead every one of them into a trap before the clock runs out. The level is done when no squirrel is left, and failed when the time is up.
Keys
Move the frame with the direction keys, or diagonally with 1, 3, 7 and 9. Press 5 to select the squirrel under the frame, and 0 to drop the selection.
A selected squirrel takes an ability while any are left in the status bar:
1 ladder down a cliff
2 bridge over a gap
3 blocker
4 climb a wall
5 dig down
6 tunnel sideways
Walking squirrels pick up the bonuses they touch.
Press * for fast time, and a soft key for the menu.