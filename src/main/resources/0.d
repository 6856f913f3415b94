Ladder
Move the frame onto a squirrel with the direction keys and press 5 to select it. Press 1: at the next cliff edge it sets a ladder down the cliff and turns back. Squirrels that walk onto the ladder climb down it.
#0 one more ladder